/*
 * Exercises TSession's storage. A session writes its header and events to a file in filesDir, and
 * fromSerializable reads that file back, replays the events on initThread and carries them on into
 * a newly named file while the old one is deleted. Other tests check that a flush during the
 * replay does not deadlock, that a registered handler is called on its own looper, and that an
 * unknown event class stops the replay without an uncaught exception. The last test maps TEvent
 * and member-card events to log entry names and to the JSON written to the log.
 */
package org.rennodor.scanshop.events

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.rennodor.scanshop.waitFor

/** The session file and the log entries made of its events. */
@RunWith(RobolectricTestRunner::class)
class TSessionTest {
    /**
     * A getter, so every use asks Robolectric for the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aSessionFileIsReadBackWithItsEventsIntoANewFile() {
        val validUntil = Date(System.currentTimeMillis() + 3600000)
        // The trailing true and 30 are read back below as fastEndOfTrip and the expiration in
        // minutes; the other tests leave them out.
        val session = TSession(app.filesDir, validUntil, "tok", "1001", "RM", true, "Shop 1001", app, true, 30)
        // One event of each item kind (insert, add, remove a count, remove all), then a card
        // event, so each of these kinds goes through the file.
        session.insertItem("9555012345676", 1)
        session.addCount("9555012345676", 2)
        session.remCount("9555012345676", 1)
        session.removeAllItems("9557890123452", 1)
        session.postLoggable(ClubcardAddEvent("631234567890123456"))
        session.flush()
        Thread.sleep(2) // the new file is named by the time

        val read = TSession.fromSerializable(session.storagePath, app.filesDir, app)
        // The events are replayed on initThread, so it has to be joined before they are compared.
        read.initThread!!.join()
        assertEquals(listOf("tok", "1001", "RM", "Shop 1001"), listOf(read.token, read.branchId, read.currency, read.shopName))
        assertEquals(listOf(validUntil, true, true, 30), listOf(read.validUntil, read.onlinePayment, read.fastEndOfTrip, read.sessionExpirationTimeMin))
        // createdUTC is carried over from the file, not set anew on reading.
        assertEquals(session.createdUTC, read.createdUTC)
        assertEquals(session.events, read.events)
        // Reading consumes the file: the old one is gone and the session now lives under another
        // path.
        assertFalse(File(session.storagePath).exists())
        assertNotEquals(session.storagePath, read.storagePath)

        // the events were written on into the new file
        read.flush()
        Thread.sleep(2)
        val again = TSession.fromSerializable(read.storagePath, app.filesDir, app)
        again.initThread!!.join()
        assertEquals(session.events, again.events)
        // also flushes first, so the header is read from the current file; it yields the token
        // written at the start.
        assertEquals("tok", TSession.headerFromSerializable(again.also { it.flush() }.storagePath, app.filesDir, app).token)
    }

    @Test
    fun aRestoredSessionIsFlushedWhileReplayingAndResetsOnItsHandlersLooper() {
        val session = TSession(app.filesDir, Date(System.currentTimeMillis() + 3600000), "tok", "1001", "RM", true, "Shop 1001", app)
        // 2000 events make the replay long enough for the flush below to run during it.
        repeat(2000) { session.insertItem("9555012345676", 1) }
        session.flush()
        Thread.sleep(2)
        // flushed at once, while its events are still being replayed
        val read = TSession.fromSerializable(session.storagePath, app.filesDir, app)
        // A daemon thread joined for at most 10 s, so a deadlock leaves the thread alive instead
        // of hanging the whole run.
        val flush = Thread { read.flush() }.apply { isDaemon = true; start(); join(10000) }
        assertFalse("flush and the replay wait for each other", flush.isAlive)
        // All 2000 events survive the flush made during the replay.
        assertEquals(2000, read.events.size)

        // registering a handler resets the list: the handler gets it on its own looper
        Thread.sleep(2)
        val again = TSession.fromSerializable(read.storagePath, app.filesDir, app)
        val threads = ArrayList<Thread>()
        // The handler records the thread its message arrives on, which must be the main looper's.
        again.registerHandler(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) { threads.add(Thread.currentThread()) }
        })
        assertSame(Looper.getMainLooper().thread, waitFor { threads.firstOrNull() })
    }

    @Test
    fun aReplayThatMeetsAnUnknownClassEndsWithoutCrashingAndKeepsTheEventsBeforeIt() {
        val session = TSession(app.filesDir, Date(System.currentTimeMillis() + 3600000), "tok", "1001", "RM", true, "Shop 1001", app)
        session.insertItem("9555012345676", 1)
        session.postLoggable(ClubcardAddEvent("631234567890123456"))
        session.flush()
        Thread.sleep(2)
        // a file written by a build with another member-card event class
        val file = File(session.storagePath)
        // ISO-8859-1 maps each byte to one char and back, so only the class name changes; both
        // names are 16 characters long, so the file keeps its size and layout.
        file.writeBytes(String(file.readBytes(), Charsets.ISO_8859_1).replace("ClubcardAddEvent", "ClubcardOldEvent").toByteArray(Charsets.ISO_8859_1))

        val uncaught = ArrayList<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The replay runs on its own thread, where a crash would show up only through the default
        // handler; it is swapped in for the read and restored afterwards.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        val read = TSession.fromSerializable(session.storagePath, app.filesDir, app)
        read.initThread!!.join()
        Thread.setDefaultUncaughtExceptionHandler(previous)
        assertEquals(emptyList<Throwable>(), uncaught)
        assertEquals(session.events, read.events)
        // A replay that stopped early still deletes the old file.
        assertFalse(file.exists())
    }

    @Test
    fun eventsBecomeLogEntries() {
        // The list index becomes the entry id; each type gets the same article and a count of 2.
        val entries = listOf(TEvent.Type.insert, TEvent.Type.addCount, TEvent.Type.remCount, TEvent.Type.remove).mapIndexed { i, type ->
            TEvent2(i, TEvent(type, TEvent.EventCreator.user, "9555012345676", 2))
        }
        // insert and addCount both log as article_added, remCount and remove as article_removed.
        assertEquals(listOf("article_added", "article_added", "article_removed", "article_removed"), entries.map { it.event })
        assertEquals(listOf(0, 1, 2, 3), entries.map { it.id })
        assertTrue(entries.all { it.subject == "9555012345676" && it.amount == 2 })
        val card = TEvent2(4, ClubcardRemoveEvent("631234567890123456"))
        // A card event logs the card number as its subject and has no amount.
        assertEquals(listOf("clubcard_removed", "631234567890123456", null), listOf(card.event, card.subject, card.amount))

        val json = TEvent(TEvent.Type.addCount, TEvent.EventCreator.user, "9555012345676", 3).toLogJSONString()
        // addCount is written as operation add with its count, while remove carries no count field
        // at all.
        assertTrue(json, json.endsWith("\"operation\":\"add\",\"articleId\":\"9555012345676\",\"count\":3}"))
        assertTrue(TEvent(TEvent.Type.remove, TEvent.EventCreator.user, "x").toLogJSONString().endsWith("\"operation\":\"remove\",\"articleId\":\"x\"}"))
    }
}
