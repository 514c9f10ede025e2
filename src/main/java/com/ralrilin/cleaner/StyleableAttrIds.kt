package com.ralrilin.cleaner

/**
 * Attribute arrays of the app's custom views, for obtainStyledAttributes. The indexes the views read
 * follow the order of each declare-styleable in res/values/attrs.xml.
 */
object StyleableAttrIds {
    @JvmField
    val DotsIndicator: IntArray = R.styleable.DotsIndicator
}
