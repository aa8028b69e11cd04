package ru.peldalix.app

import android.app.*
import android.app.AppOpsManager.*
import android.app.usage.*
import android.app.usage.UsageEvents.Event
import android.content.pm.*
import android.net.INetworkStatsService
import android.net.NetworkStats as Summary
import android.os.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle.State
import androidx.startup.InitializationProvider
import androidx.work.*
import androidx.work.testing.*
import java.net.URL
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.*
import ru.peldalix.app.data.*
import ru.peldalix.app.work.*

/** Against the stand-in, at BuildConfig's URLs (pom.xml). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp", shadows = [ShadowNetworkStatsManager::class])
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app)

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService::class.java, createNullProxy(INetworkStatsService::class.java))
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun shows(text: String) = rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = rule.waitUntil(9000) { shows(text) }

    private fun done(worker: Class<*>) = rule.waitUntil(9000) { WorkManager.getInstance(app).getWorkInfosByTag(worker.name).get().all { it.state.isFinished } }

    private fun code() = get("/cabinet/code").takeLast(6)

    private fun pair() = assertNull(store.pair(code()))

    @Test
    fun pairsByCode() {
        for ((code, answer) in listOf("000000" to "Код не подошёл", code() to "Телефон привязан.")) {
            rule.onNode(hasSetTextAction()).performTextReplacement(code)
            click("Привязать")
            waitFor(answer)
        }
        click("Показать код")
        waitFor("Код подключения: ")
    }

    @Test
    fun syncSendsEachHourOnce() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "b"
            applicationInfo = ApplicationInfo().apply { packageName = "b"; uid = 2 }
        })
        val h = System.currentTimeMillis() / 3_600_000 * 3600 - 7200
        val g = h + 3600
        val me = Process.myUid() // set 1: foreground
        traffic[1 to h * 1000] = Summary(0, 0).insertEntry(null, me, 1, 0, 1000, 0, 100, 0, 0).insertEntry(null, me, 0, 0, 50, 0, 5, 0, 0)
        traffic[0 to g * 1000] = Summary(0, 0).insertEntry(null, 2, 1, 0, 2000, 0, 200, 0, 0)
        traffic[1 to g * 1000] = Summary(0, 0).insertEntry(null, 9, 0, 0, 7, 0, 3, 0, 0)
        for ((at, type) in listOf(h + 600 to Event.ACTIVITY_RESUMED, h + 2400 to Event.ACTIVITY_PAUSED)) {
            shadowOf(app.getSystemService(UsageStatsManager::class.java))
                .addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("b").setTimeStamp(at * 1000).setEventType(type).build())
        }
        pair()
        repeat(2) {
            click("Синхронизировать сейчас")
            done(SyncWorker::class.java)
        }
        assertTrue(shows("Отправлено часов: 2") && shows("Последняя: ${formatTime(store.lastSync)}"))
        val sent = get("/cabinet/${store.publicUid}")
        listOf(
            """{"hour":$h,"pkg":"ru.peldalix.app","net":1,"rx":1050,"tx":105,"rxBg":50,"txBg":5}""",
            """{"hour":$g,"pkg":"b","net":0,"rx":2000,"tx":200,"rxBg":0,"txBg":0}""",
            """"usage":[{"hour":$h,"pkg":"b","ms":1800000}]""",
            """"unknown":[{"hour":$g,"net":1,"rx":7,"tx":3}]""",
            """{"traffic":[],"usage":[]""",
        ).forEach { assertTrue(it, it in sent) }
    }

    @Test
    fun alarmChecksAddressAndKeepsChanges() {
        pair()
        IpAlarm.schedule(app)
        val fire = {
            shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
            shadowOf(Looper.getMainLooper()).idle()
            done(IpWorker::class.java)
        }
        repeat(2) { fire() }
        assertTrue(shows("Внешний адрес: 127.0.0.1 (смен: 1)") && shows("Смен ждут отправки: 1"))
        store.token = "unknown"
        fire()
        assertFalse(store.isPaired)
    }

    @Test
    fun systemButtonsOpenTheirScreens() {
        store.publicUid = "u"
        val resume = { mode: Int ->
            shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
            rule.activityRule.scenario.moveToState(State.STARTED).moveToState(State.RESUMED)
        }
        resume(MODE_IGNORED)
        val started = { button: String -> click(button).let { shadowOf(app).nextStartedActivity } }
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", started("Открыть настройки доступа").action)
        assertEquals("package:ru.peldalix.app", started("Разрешить фоновую работу").dataString)
        assertEquals("${BuildConfig.BASE_URL}/cabinet/u", started("Открыть в ЛК ↗").dataString)
        resume(MODE_ALLOWED)
        assertTrue(shows("Выдан — сбор работает.") && !shows("Открыть настройки доступа"))
    }

    @Test
    fun offersOnlyNewerVersion() {
        waitFor("Скачать netlog 1.0.17")
        click("Скачать netlog 1.0.17")
        assertEquals("${BuildConfig.UPDATE_URL}/netlog.apk", shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0)).uri.toString())
        for ((version, apk) in listOf(16 to "pom.xml", 18 to "")) {
            restart(version, apk)
            rule.activityRule.scenario.recreate()
            Thread.sleep(2000)
            assertFalse(shows("Скачать"))
        }
    }

    companion object {
        lateinit var stub: java.lang.Process

        fun get(path: String) = URL(BuildConfig.BASE_URL + path).readText()

        /** The stand-in announces version 1.0.[version]; without [apk], a web page. */
        fun restart(version: Int, apk: String = "pom.xml") {
            if (::stub.isInitialized) stub.destroyForcibly().waitFor()
            stub = ProcessBuilder("python3", "stubs/backend.py", BuildConfig.BASE_URL.substringAfterLast(':'), "$version", "1.0.$version", apk).start()
            while (runCatching { get("/cabinet/code") }.isFailure) Thread.sleep(100)
        }

        @JvmStatic
        @BeforeClass
        fun start() = restart(17)

        @JvmStatic
        @AfterClass
        fun stop() = stub.destroy()
    }
}

/** The README's start, as on a device: prints the screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithFourBlocks() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.peldalix.app.androidx-startup")
        Thread.sleep(2000)
        println(rule.onRoot().printToString())
        listOf("Синхронизация", "Привязка", "Доступ к статистике", "Экономия батареи").forEach { rule.onNodeWithText(it).assertExists() }
    }
}

/** Traffic handed to the phone, by network and hour start (ms). */
val traffic = HashMap<Pair<Int, Long>, Summary>()

/** Robolectric has no netstats service: answers from traffic. */
@Implements(NetworkStatsManager::class)
class ShadowNetworkStatsManager {
    @Implementation
    fun querySummary(net: Int, subscriberId: String?, start: Long, end: Long): NetworkStats =
        callConstructor(NetworkStats::class.java).also { setField(it, "mSummary", traffic[net to start] ?: Summary(0, 0)) }
}
