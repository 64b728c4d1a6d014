// Stand-in for the maker's logging helper (com.sph.log): a named slf4j logger.
package com.sph.log

import org.slf4j.Logger
import org.slf4j.LoggerFactory

fun logger(name: String): Logger = LoggerFactory.getLogger(name)
