/* Stand-in for the Aliyun SLS Android SDK, which no registry reached here serves. */
package com.aliyun.sls.android.core.sender;

import com.aliyun.sls.android.producer.LogProducerResult;

public class Sender {
    public interface Callback {
        void onCall(String uri, LogProducerResult result);
    }
}
