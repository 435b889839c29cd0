/*
 * Names the parent screen's sections, each with the Arabic title shown for it.
 */
package com.obbetra.hisnkids.ui.screens

/**
 * أقسام شاشة الوالد.
 */
enum class ParentSection(val titleArabic: String) {
    CHILDREN("الأطفال"),
    SEARCH("البحث"),
    CHANNELS("القنوات"),
    CONTENT("المحتوى"),
    WATCH_TIME("وقت المشاهدة"),
    HISTORY("سجل المشاهدة"),
    REQUESTS("طلبات الطفل"),
    SETTINGS("إعدادات التطبيق")
}
