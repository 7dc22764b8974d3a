/*
 * Runs the stub server as a child process, using this JVM's own java binary. The constructor
 * blocks until the server's first output line, which holds the port it took. It then drains
 * further output on a daemon thread so the child never blocks on a full pipe. close destroys the
 * process and waits for it to exit.
 */
package com.brivitra.patientengagement.stubserver

import java.io.File
import java.io.Writer
import java.net.HttpURLConnection
import java.net.URL

/**
 * The stub server of stubs/server in a process of its own, on [requestedPort] (0: a free one; the
 * server prints the port it took on its first line). Its request log is read and dropped.
 */
class StubServerProcess(requestedPort: Int = 0) : AutoCloseable {
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/server/StubServer.java", requestedPort.toString())
        .redirectErrorStream(true).start()
    val port: Int

    init {
        val log = process.inputStream.bufferedReader()
        // The port is the last space-separated word of the first line, so a line ending in "
        // 51234" gives 51234. This fails if the process exits before printing.
        port = log.readLine().substringAfterLast(' ').toInt()
        // The daemon thread does not keep the test JVM alive.
        Thread { log.copyTo(Writer.nullWriter()) }.apply { isDaemon = true }.start()
    }

    /** The address of an organization's pages and web services. */
    fun orgUrl(orgId: String) = "http://127.0.0.1:$port/orgs/$orgId/"

    /** A password login as the app sends it; the answer is the user's JSON, with the session token in X-Epic-Authenticator. */
    fun logIn(orgId: String, username: String, password: String) = (URL(orgUrl(orgId) + "api/login/Authenticate").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        outputStream.use { it.write("""{"AuthType": "PASSWORD", "Username": "$username", "Password": "$password"}""".toByteArray()) }
    }

    override fun close() {
        process.destroy()
        // Waiting for exit makes sure the process is gone before the next class starts another.
        process.waitFor()
    }
}
