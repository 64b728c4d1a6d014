/*
 * Shares one SLF4J logger, named after this package, across the facade's functions.
 */
package com.dalrevo.facades.dji.msdk5

import org.slf4j.Logger
import org.slf4j.LoggerFactory

val log: Logger = LoggerFactory.getLogger("com.dalrevo.facades.dji.msdk5")
