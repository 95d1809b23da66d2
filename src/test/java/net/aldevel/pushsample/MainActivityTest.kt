/*
 * Checks the screen before any registration: the first text is the title, the seven buttons appear
 * in this order, and the status view holds the unregistered message.
 */
package net.aldevel.pushsample

import android.widget.Button

import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityTest : Lab() {
    @Test
    fun opensScreenAsking_forRegistration() {
        val activity = open()
        val views = activity.views()
        assertEquals("PushLab", (views.filterIsInstance<android.widget.TextView>().first().text))
        assertEquals(
            listOf("장치 등록", "수신 시작", "수신 중지", "알림 권한 요청", "배터리 최적화 예외 요청", "장치 등록 해제", "상태 새로고침"),
            views.filterIsInstance<Button>().map { it.text.toString() },
        )
        assertEquals("장치 등록이 필요합니다.", activity.status())
    }
}
