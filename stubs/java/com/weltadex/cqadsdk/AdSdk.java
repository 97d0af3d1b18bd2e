// Stand-in for the ad SDK's entry class (ad service: plain stand-in; only its name is used).
package com.weltadex.cqadsdk;

public final class AdSdk {
}
