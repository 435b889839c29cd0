/*
 * Two tab values for the child screens: HOME and EXPLORE.
 */
package com.obbetra.hisnkids.ui.components

enum class ChildTab { HOME, EXPLORE }
