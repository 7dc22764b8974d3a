/*
 * Builds a WebService that fetches a URL resolved through ServerAddress and parses the body into
 * an SvgFile; the wrapper takes success and failure callbacks, then run starts the request.
 */
package com.brivitra.patientengagement.core.images.svg

import android.content.res.Resources
import com.brivitra.patientengagement.core.webservice.ServerAddress
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor
import com.brivitra.patientengagement.svgrasterizer.SvgFile
import com.brivitra.patientengagement.svgrasterizer.SvgParser

/**
 * Downloads an SVG file and parses it into an [SvgFile] drawn at the screen density.
 */
class URLSVGFileWebServiceAPI {

    /** One download; the listeners are called on the main thread. */
    class SvgFileWebService internal constructor(private val webService: WebService<SvgFile>) {
        /**
         * Both setters return the same wrapper so calls chain before run().
         */
        fun setOnSuccess(onSuccess: (SvgFile) -> Unit): SvgFileWebService {
            webService.setCompleteListener { onSuccess(it) }
            return this
        }

        fun setOnFailure(onFailure: () -> Unit): SvgFileWebService {
            // The error is dropped; onFailure learns only that the download failed.
            webService.setErrorListener { onFailure() }
            return this
        }

        fun run() {
            webService.run()
        }
    }

    private class SvgFileResponseProcessor : IWebResponseProcessor<SvgFile> {
        /**
         * Headers are ignored; only the body is used.
         */
        override fun processHeaders(headerFields: Map<String, List<String>>) {
        }

        /**
         * The body is re-encoded as UTF-8 bytes for the parser, and the system display density
         * sets the scale, e.g. 2.0 on a 320 dpi screen.
         */
        override fun processResponse(response: String): SvgFile =
            SvgFile(SvgParser(response.byteInputStream()), Resources.getSystem().displayMetrics.density)
    }

    fun createWebService(url: String): SvgFileWebService =
        SvgFileWebService(
            WebService<SvgFile>(true)
                .setUrl(ServerAddress.resolve(url))
                .setResponseProcessor(SvgFileResponseProcessor())
        )

    companion object {
        private val instance = URLSVGFileWebServiceAPI()

        // Never null, though the return type allows it.
        @JvmStatic
        fun getInstance(): URLSVGFileWebServiceAPI? = instance
    }
}
