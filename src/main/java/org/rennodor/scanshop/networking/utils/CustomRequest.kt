/*
 * Sends a JSON object as the request body through Volley and parses the response body as a JSON
 * array for the listener, turning charset and JSON failures into a ParseError.
 */
package org.rennodor.scanshop.networking.utils

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class CustomRequest(method: Int,
                    url: String,
                    jsonRequest: JSONObject,
                    listener: Response.Listener<JSONArray>,
                    errorListener: Response.ErrorListener
) : JsonRequest<JSONArray>(method, url, jsonRequest.toString(), listener, errorListener) {

    override fun parseNetworkResponse(response:
                                      NetworkResponse): Response<JSONArray> {
        try {
            // Decodes the raw bytes with the charset named in the response headers, falling back
            // to PROTOCOL_CHARSET when none is given.
            val jsonString = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET)))
            // The parsed cache headers go along so Volley can cache this response.
            return Response.success(JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            return Response.error(ParseError(e))
        } catch (je: JSONException) {
            return Response.error(ParseError(je))
        }
    }
}
