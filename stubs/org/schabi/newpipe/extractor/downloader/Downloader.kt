/*
 * Stand-in for NewPipe Extractor's downloader types: the worker's Http implements Downloader, and
 * the stand-in extractor sends every Request through it.
 */
package org.schabi.newpipe.extractor.downloader

abstract class Downloader {
    abstract fun execute(request: Request): Response
}

class Request(val httpMethod: String, val url: String, val headers: Map<String, String>)

class Response(val responseCode: Int, val responseBody: String)
