// Stand-in for the speech SDK's listener, which no registry serves; see README.
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
