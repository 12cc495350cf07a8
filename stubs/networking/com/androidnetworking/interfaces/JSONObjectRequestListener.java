// Stand-in for Fast Android Networking (com.androidnetworking.interfaces.JSONObjectRequestListener): Java so callers may declare either nullability.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

public interface JSONObjectRequestListener {
    void onResponse(JSONObject response);

    void onError(ANError anError);
}
