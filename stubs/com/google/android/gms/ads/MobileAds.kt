// Stand-in for Google's Mobile Ads SDK (AdMob), an ad service that is not rebuilt here: it has
// only the members the app calls, shows no ads and loads nothing from any server.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

object MobileAds {
    /** There is nothing to set up: initialization completes at once. */
    fun initialize(context: Context, onInitializationComplete: () -> Unit) = onInitializationComplete()
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** The banner: a plain view that shows a grey placeholder once it is asked to load. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) = setBackgroundColor(Color.LTGRAY)
}
