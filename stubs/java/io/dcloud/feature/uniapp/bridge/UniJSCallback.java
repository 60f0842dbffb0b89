/*
 * Stand-in for the uni-app host (not served): the JavaScript callback a module answers through.
 * invoke answers once; invokeAndKeepAlive keeps the callback for later answers.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
