/*
 * Checks that init answers its callback index with success and a payload holding the strings
 * 10086, example-app-key and the appv 1.0 it was given.
 */
package com.zalletia.sdk

import org.junit.Assert.assertTrue
import org.junit.Test

class InitTest : SdkTestBase() {
    @Test
    fun initAnswersWithTheManifestsAppIdAndKey() {
        Zalletia_CocosPlugin.init("""{"appv":"1.0"}""", "7")
        val line = answer("7")
        assertTrue(line, line.startsWith("""cc.fmax.onNativeCallback(7, [1,"Success",{"""))
        assertTrue(line, line.contains("\"10086\"") && line.contains("\"example-app-key\"") && line.contains("\"1.0\""))
    }
}
