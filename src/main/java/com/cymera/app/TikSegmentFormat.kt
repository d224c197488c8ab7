/*
 * Selects how TikImageDataSource extracts MPEG-TS data from a PNG-wrapped segment.
 */
package com.cymera.app

enum class TikSegmentFormat {
    /** MPEG-TS packets placed after the PNG signature. */
    TS_SYNC_188,

    /** Gzipped MPEG-TS stored in the image's RGB pixels. */
    TIKTIKPX,

    /** Base64 MPEG-TS split across PNG iTXt chunks. */
    ITXT,
}
