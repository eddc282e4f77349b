/*
 * Groups three constant log tag strings, shared across the package, for update-related logging.
 */
package com.pelverex.cn;

final class CNLog {
    static final String TAG_CN_UPDATE_MANAGER = "CNUpdateManager";
    static final String TAG_CN_UPDATE_DOWNLOADER = "CNUpdateDownloader";
    static final String TAG_CN_UPDATE_INTEGRATOR = "CNUpdateIntegrator";
}
