/*
 * Scans the files directory for stored sessions, keeps the first one still valid and deletes the
 * rest. It then hands the kept session, or null if none qualified, to the callback. Each candidate
 * is restored through TSession.fromSerializable and its init thread is joined before flushing, so
 * validity is judged on a fully loaded session.
 */
package org.rennodor.scanshop.events

import form.ncore.runtime.log

import java.io.File
import java.util.Date

import org.rennodor.scanshop.NCBaseActivity

class SessionLoadingRunnable(private val activity: NCBaseActivity, private val filesDir: File, private val callback: (TSession?)->Unit): Runnable {
    /**
     * Once set, every later file is deleted unchecked, so at most one session survives.
     */
    private var found = false
    private var session: TSession? = null

    override fun run() {
        // Find old session files.
        val sessionFiles = filesDir.listFiles()
                .filter {
                    it.name.contains("session")
                }

        // Determine if some of them is still valid and which we may keep.
        sessionFiles.forEach { sessionFile ->
            if (found) {
                log("session already found, deleting")
                File(sessionFile.absolutePath).delete()
            } else {
                log("checking session from file ${sessionFile.absolutePath}")
                val test = TSession.fromSerializable(
                        sessionFile.absolutePath,
                        filesDir,
                        activity)
                test.initThread?.join()
                test.flush()
                log("session valid until ${test.validUntil.time}, now it is ${Date().time}")
                // A session counts as valid only if its expiry lies in the future and it holds no
                // rescan event.
                if (test.validUntil.after(Date())
                        && test.events.none {
                            it.type == TEvent.Type.rescan
                        }) {
                    log("session found, saving")
                    session = test
                    found = true
                } else {
                    log("session not valid, deleting")
                    log("deleting ${test.storageFile.absolutePath}")
                    test.storageFile.delete()
                }
            }
        }
        callback(session)
    }
}
