/*
 * Maps an age or birth year to one of three bands; fromAge ignores minAge and maxAge, so under-3
 * ages land in AGE_3_5 and over-12 in AGE_9_12.
 */
package com.obbetra.hisnkids.kids.model

enum class AgeGroup(val displayNameArabic: String, val minAge: Int, val maxAge: Int) {
    AGE_3_5("3–5 سنوات", 3, 5),
    AGE_6_8("6–8 سنوات", 6, 8),
    AGE_9_12("9–12 سنة", 9, 12);

    companion object {
        fun fromAge(age: Int): AgeGroup = when {
            age <= 5 -> AGE_3_5
            age <= 8 -> AGE_6_8
            else -> AGE_9_12
        }

        fun fromBirthYear(birthYear: Int, currentYear: Int = 2026): AgeGroup =
            fromAge((currentYear - birthYear).coerceAtLeast(1))
    }
}
