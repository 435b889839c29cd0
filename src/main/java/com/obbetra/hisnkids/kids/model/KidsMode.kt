package com.obbetra.hisnkids.kids.model

/**
 * The app runs in child mode until the parent PIN unlocks parent mode.
 */
enum class KidsMode { CHILD, PARENT }
