/*
 * Holds one stream choice: its stream id, site type and name.
 */
package com.cymera.app

data class RbtvSource(val streamId: Long, val siteType: Long, val name: String)
