/*
 * A test callback that records every answer in arrival order. invoke also sets released, so a test
 * can tell a final answer from kept-alive ones.
 */
package cn.caltarex.uniapugin;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;

/** The page's JavaScript end of a callback: keeps every answer a module gives, in order. */
class Answers extends ArrayList<JSONObject> implements UniJSCallback {
    /** Set by invoke: the host then releases the callback, and later answers no longer reach JS. */
    boolean released;

    @Override
    public void invoke(Object data) {
        // A module answering with anything other than a JSONObject makes this cast throw
        // ClassCastException.
        add((JSONObject) data);
        released = true;
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        add((JSONObject) data);
    }

    JSONObject last() {
        // Calling last before any answer has arrived throws IndexOutOfBoundsException.
        return get(size() - 1);
    }
}
