/*
 * Checks linking more sign-in types to a logged-in user through link, reading the answers from the
 * script bridge and the result of getLinkedList. It covers adding gp and fb to one uid, the
 * refusals for a type already linked or unknown, and linkSwitch choosing between the current user
 * and the user already holding that sign-in.
 */
package com.zalletia.sdk

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test

class LinkTest : LoggedOutTestBase() {
    /**
     * Strips the callback prefix, so the assertions see only the result array and its closing
     * parenthesis.
     */
    private fun reply(idx: String) = answer(idx).removePrefix("cc.fmax.onNativeCallback($idx, ")

    @Test
    fun linkAddsTheTypeToTheUsersLinkedList() {
        val uid = login("1")
        assertEquals("", Zalletia_CocosPlugin.getLinkedList())
        Zalletia_CocosPlugin.link("gp", "2")
        assertEquals(uid, login("2") { })
        Zalletia_CocosPlugin.link("fb", "3")
        // fb completes only once the host hands back the result of the screen it was asked to
        // start.
        hostResult(Activity.RESULT_OK)
        assertEquals(uid, login("3") { })
        assertEquals(setOf("gp", "fb"), Zalletia_CocosPlugin.getLinkedList().split(",").toSet())
    }

    @Test
    fun aTypeAlreadyLinkedOrNotALoginTypeIsRefused() {
        login("1") { Zalletia_CocosPlugin.customLogin("gp", it) }
        Zalletia_CocosPlugin.link("gp", "2")
        assertEquals("""[0,"Already linked",null])""", reply("2"))
        Zalletia_CocosPlugin.link("nosuch", "3")
        assertEquals("""[0,"Invalid link type",null])""", reply("3"))
        assertEquals("gp", Zalletia_CocosPlugin.getLinkedList())
    }

    @Test
    fun aSignInOfAnotherUserIsSwitchedToOnlyWhenTheGameSaysSo() {
        val google = login("1") { Zalletia_CocosPlugin.customLogin("gp", it) }
        Zalletia_CocosPlugin.logout("2")
        answer("2")
        val own = login("3")
        Zalletia_CocosPlugin.link("gp", "4")
        // Status 2, not the 0 of a refusal, is the answer when gp already belongs to the user
        // signed in at idx 1; linkSwitch then decides.
        assertEquals("""[2,"Already linked",null])""", reply("4"))
        // linkSwitch(0) keeps the current user, and the refused link leaves its list empty.
        assertEquals(own, login("5") { Zalletia_CocosPlugin.linkSwitch(0, it) })
        assertEquals("", Zalletia_CocosPlugin.getLinkedList())
        Zalletia_CocosPlugin.link("gp", "6")
        answer("6")
        // linkSwitch(1) moves to the user already holding gp, and a later plain login returns that
        // user with gp in its list.
        assertEquals(google, login("7") { Zalletia_CocosPlugin.linkSwitch(1, it) })
        assertEquals(google, login("8"))
        assertEquals("gp", Zalletia_CocosPlugin.getLinkedList())
    }
}
