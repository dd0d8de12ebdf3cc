/*
 * Builds a request body: an empty dev gives {}, and any other dev gives an object with dev quoted.
 */
package com.garritec.room

import com.garritec.kit.Json

fun Talk.devBody(dev: String): String = if (dev.isEmpty()) "{}" else "{\"dev\":${Json.quote(dev)}}"
