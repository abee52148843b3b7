/*
 * Stand-in for NewPipe Extractor's localization types: the language and the content country that
 * NewPipe.init keeps for the stand-in's requests.
 */
package org.schabi.newpipe.extractor.localization

class Localization(val languageCode: String, val countryCode: String)

class ContentCountry(val code: String)
