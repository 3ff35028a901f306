/*
 * Builds a request that describes the device, tester and build, posts it to the bootstrap's server
 * endpoint, and hands the reply to the bootstrap's upload callback. Every input is read from the
 * bootstrap's fields when the task runs, so those fields must already be set.
 */
package com.lanviza.internal;

import org.json.JSONObject;

import com.lanviza.Constants;
import com.lanviza.network.RequestParams;
import com.lanviza.network.ApiClient;
import com.lanviza.network.NetworkUtils;

final class DeviceInfoUploadTask implements Runnable {
    private Bootstrap bootstrap;

    DeviceInfoUploadTask(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public final void run() {
        JSONObject deviceData = this.bootstrap.getDeviceData();

        // The identity joins testerId, appId, buildId and appToken with hyphens. For example,
        // tester 7, app 3, build 12 and token t give "7-3-12-t".
        String guardIdentifier = this.bootstrap.testerId + "-" + this.bootstrap.appId + "-" + this.bootstrap.buildId + "-" + this.bootstrap.appToken;
        RequestParams params = new RequestParams();
        params.put(Constants.PARAM_IDENTITY, guardIdentifier);
        params.put(Constants.PARAM_START_TIME, String.valueOf(Bootstrap.startTime));
        params.put(Constants.PARAM_DEVICE_DATA, deviceData.toString());
        params.put(Constants.PARAM_INSTALLER, this.bootstrap.installerPackage);
        params.put(Constants.PARAM_SDK_VERSION, "20160301-1ce8ffa9");
        params.put(Constants.PARAM_PROTOCOL_VERSION, String.valueOf(2));
        // The Wi-Fi state is taken when the request is built and sent as "on" or "off".
        params.put("wifi", NetworkUtils.isWifiConnected() ? "on" : "off");
        new ApiClient(this.bootstrap.serverEndpoint).send(params, this.bootstrap.uploadCallback);
    }
}
