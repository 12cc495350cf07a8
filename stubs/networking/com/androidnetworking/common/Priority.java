// Stand-in for Fast Android Networking (com.androidnetworking.common.Priority): the priority the app sets on its requests.
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
