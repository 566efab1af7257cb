// Stand-in for the web-view app host's JSArray (com.getcapacitor): a JSONArray handed to the web layer.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
