// Stand-in for Fast Android Networking (com.androidnetworking.interfaces.JSONArrayRequestListener): Java so callers may declare either nullability.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONArray;

public interface JSONArrayRequestListener {
    void onResponse(JSONArray response);

    void onError(ANError anError);
}
