package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host's callback into the page's JavaScript. invoke delivers one
 * answer and releases the callback; invokeAndKeepAlive keeps it for further answers.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
