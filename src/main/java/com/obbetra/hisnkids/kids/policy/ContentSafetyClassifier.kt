/*
 * Decides whether a video or search query is suitable for a child's age level by matching
 * normalized text against keyword sets. Each TermSet normalizes its terms once at construction and
 * normalizes incoming text at lookup, so both sides are compared in the same form. classify runs
 * its checks in a fixed order: platform age flags, the made-for-kids flag, HARD topics, SEVERE
 * topics in the description, MATURE topics, then a per-level requirement for kid or educational
 * signals. The first failing check returns a Verdict whose reason names the matched term.
 */
package com.obbetra.hisnkids.kids.policy

import com.obbetra.hisnkids.kids.model.AgeGroup

/**
 * Keyword-based safety classifier: topic blocklists, surface signals and
 * per-age-level rules. Pure utility — no Android deps.
 *
 * Normalization strips Arabic diacritics and tatweel and collapses
 * أ/إ/آ→ا, ى→ي, ة→ه, ؤ→و, ئ→ي before matching, and matching is whole-word or
 * whole-phrase, so a term never matches inside a longer word.
 */
object ContentSafetyClassifier {

    /**
     * This must stay declared above every TermSet property, because object properties initialize
     * in order and TermSet construction calls normalize, which reads this regex.
     */
    private val diacritics = Regex("[\\u064B-\\u0652\\u0670\\u0640]")
    /**
     * Runs of anything other than letters, digits and '+' split tokens, so "18+" survives as one
     * token and can match the blocklist entry.
     */
    private val splitter = Regex("[^\\p{L}\\p{N}+]+")

    // Arabic particle prefixes; each one that matches yields a stripped variant.
    private val arabicPrefixes =
        listOf("وال", "بال", "كال", "فال", "لل", "ال", "و", "ب", "ل", "ف")

    /**
     * Lowercasing comes first so English terms match regardless of case; the letter foldings then
     * let spelling variants of one Arabic word compare equal.
     */
    fun normalize(text: String): String = text.lowercase()
        .replace(diacritics, "")
        .replace('أ', 'ا')
        .replace('إ', 'ا')
        .replace('آ', 'ا')
        .replace('ى', 'ي')
        .replace('ة', 'ه')
        .replace('ؤ', 'و')
        .replace('ئ', 'ي')

    /**
     * reason is null when the content is allowed and holds the rejection cause otherwise.
     */
    data class Verdict(val allowed: Boolean, val reason: String? = null)

    // Whole-word term set: exact normalized tokens, plus variants with a
    // particle prefix stripped or a trailing "s" plural dropped. Phrases (any
    // input containing a space) match as space-bounded substrings for
    // multi-word names.
    private class TermSet(raw: List<String>) {
        // Single normalized tokens, looked up exactly after variants are generated from the input.
        val words = HashSet<String>()
        // Each phrase is stored padded with one space on both sides so it can only match on token
        // boundaries.
        val phrases: MutableList<String> = ArrayList()
        init {
            for (term in raw) {
                val n = normalize(term).trim()
                // The space test happens after normalizing and trimming, so a term with only
                // surrounding spaces is treated as a single word.
                if (n.contains(' ')) phrases.add(" $n ") else words.add(n)
            }
        }

        // Returns the first matching normalized term, checking all phrases before any word, or
        // null when nothing matches.
        fun hit(text: String): String? {
            val n = normalize(text)
            val tokens = splitter.split(n).filter { it.isNotEmpty() }
            // Re-joining the tokens with single spaces makes "free-fire!" become " free fire ",
            // which contains the stored " free fire ".
            val joined = " " + tokens.joinToString(" ") + " "
            for (p in phrases) if (joined.contains(p)) return p.trim()
            // Splitting the padded string yields empty strings at both ends, and these are
            // skipped.
            for (token in joined.split(' ')) {
                if (token.isEmpty()) continue
                // Every variant of a token is tried, and whichever one is in the set is returned
                // as the hit.
                for (v in variants(token)) if (v in words) return v
            }
            return null
        }
    }

    /**
     * Each matching prefix yields its own variant, so one word can produce several stripped forms.
     * Only one change is applied per variant: a prefix is never stripped together with a trailing
     * "s".
     */
    private fun variants(word: String): List<String> {
        val out = mutableListOf(word)
        for (p in arabicPrefixes) {
            // At least two characters must remain after stripping, so very short words are not
            // reduced to single letters.
            if (word.startsWith(p) && word.length - p.length >= 2) {
                out.add(word.removePrefix(p))
            }
        }
        // For example, "guns" gives "gun". The length check stops three-letter words ending in "s"
        // from being trimmed.
        if (word.length > 3 && word.endsWith("s")) out.add(word.dropLast(1))
        return out
    }

    // Blocklist split by severity: HARD topics block on title, channel and
    // tags; SEVERE topics are additionally checked in the start of the
    // description.
    private val SEXUAL = TermSet(listOf(
        "جنس", "جنسي", "جنسيه", "اباحي", "اباحيه", "عاري", "عاريه", "عراه", "سكس",
        "porn", "sex", "sexy", "nude", "naked", "xxx", "18+", "erotic", "onlyfans",
        "استريب", "سكسي", "اغراء", "للكبار فقط", "adult only", "adults only",
    ))
    private val GORE = TermSet(listOf(
        "قتل", "قاتل", "ذبح", "جثه", "جثث", "تعذيب", "انتحار", "اعدام", "مجزره",
        "دماء", "gore", "murder", "kill", "killing", "killer", "suicide", "torture",
        "blood", "bloody", "decapitation", "execution", "massacre", "corpse",
    ))
    private val COMBAT = TermSet(listOf(
        "مصارعه", "مصارعين", "مصارع", "wwe", "wrestling", "wrestler", "wrestlemania",
        "ufc", "mma", "ملاكمه", "boxing", "boxer", "قتال", "عراك", "شجار",
        "fight", "fighting", "fights", "knockout", "brawl", "smackdown", "wwf",
        "ضرب مبرح",
    ))
    private val SHOOTER = TermSet(listOf(
        "pubg", "ببجي", "free fire", "فري فاير", "fortnite", "فورتنايت", "gta",
        "call of duty", "cod mobile", "مسدس", "رشاش", "بندقيه", "gun", "guns",
        "shooting", "sniper", "warzone", "counter strike", "csgo", "valorant",
        "اطلاق النار",
    ))
    private val HORROR = TermSet(listOf(
        "رعب", "مرعب", "مرعبه", "مخيف", "مخيفه", "horror", "scary", "creepy",
        "momo", "fnaf", "five nights", "poppy playtime", "huggy wuggy", "كابوس",
        "nightmare", "haunted", "مسكون", "جن", "ابليس", "شيطان",
    ))
    private val SUBSTANCES = TermSet(listOf(
        "مخدرات", "حشيش", "خمر", "كحول", "weed", "cocaine", "alcohol", "beer",
        "vodka", "whiskey", "قمار", "كازينو", "casino", "betting", "poker", "رهان",
        "سجائر", "سيجاره", "تدخين", "شيشه", "vape", "vaping", "cigarette",
        "cigarettes", "drugs",
    ))
    private val ROMANCE = TermSet(listOf(
        "رومانسي", "رومانسيه", "romantic", "romance", "kiss", "kissing",
        "بوسه", "قبله", "dating", "مواعده", "غراميات", "boyfriend", "girlfriend",
        "love story",
    ))

    // War/crime topics; checked after the HARD topics.
    private val MATURE = TermSet(listOf(
        "حرب", "حروب", "war", "wars", "سلاح", "اسلحه", "weapon", "weapons",
        "قنبله", "bomb", "terror", "ارهاب", "داعش", "isis", "جريمه", "crime",
        "دم", "ميت", "ميته", "موتى", "اشلاء", "explosion", "انفجار",
        "مطاردات", "action movie",
    ))

    /**
     * The list order decides which reason is reported when text hits several sets, since classify
     * stops at the first hit.
     */
    private val HARD = listOf(SEXUAL, GORE, COMBAT, SHOOTER, HORROR, SUBSTANCES, ROMANCE)
    private val SEVERE = listOf(SEXUAL, GORE, SUBSTANCES)

    // Free-text query gate: blocks the same HARD and MATURE terms as results.
    fun isQueryAllowed(level: AgeGroup, query: String): Boolean =
        HARD.none { it.hit(query) != null } && MATURE.hit(query) == null

    // Title/channel check for previews against the HARD and MATURE terms.
    fun previewAllowed(level: AgeGroup, title: String, channel: String?): Boolean {
        val text = listOfNotNull(title, channel).joinToString(" ")
        return HARD.none { it.hit(text) != null } && MATURE.hit(text) == null
    }

    fun classify(
        level: AgeGroup,
        title: String,
        channel: String?,
        tags: List<String>,
        description: String?,
        ageLimit: Int,
        madeForKids: Boolean? = null,
        ytAgeRestricted: Boolean = false,
        requireMadeForKids: Boolean = false,
    ): Verdict {
        // Any positive age limit blocks, regardless of the other arguments.
        if (ageLimit > 0 || ytAgeRestricted) return Verdict(false, "age-restricted by YouTube")
        // Only an explicit "not made for kids" is rejected; unknown passes on.
        if (requireMadeForKids && madeForKids == false) {
            return Verdict(false, "not designated Made for Kids")
        }

        // A null channel and an empty tag list simply contribute empty text.
        val core = "$title ${channel ?: ""} ${tags.joinToString(" ")}"
        // HARD topics are checked before any kid signal, so "wrestling for kids" is still blocked.
        for (set in HARD) set.hit(core)?.let { return Verdict(false, "blocked topic: $it") }
        (description ?: "").take(400).takeIf { it.isNotEmpty() }?.let { desc ->
            for (set in SEVERE) set.hit(desc)?.let { return Verdict(false, "blocked topic in description: $it") }
        }
        // MATURE runs only on title, channel and tags, never on the description.
        MATURE.hit(core)?.let { return Verdict(false, "mature topic: $it") }

        // A null madeForKids falls back to the keyword check alone.
        val kid = madeForKids == true || KID_SIGNALS.hit(core) != null
        val educational = EDUCATIONAL_SIGNALS.hit(core) != null

        // Topic checks have already passed at this point. The when has no else branch, so a new
        // AgeGroup value needs its own branch here.
        return when (level) {
            AgeGroup.AGE_3_5, AgeGroup.AGE_6_8 ->
                if (kid) Verdict(true) else Verdict(false, "no kids-content signal")
            // This oldest level also accepts purely educational content, such as a "space
            // documentary" with no kid term.
            AgeGroup.AGE_9_12 ->
                if (kid || educational) Verdict(true)
                else Verdict(false, "no kids/educational signal")
        }
    }

    // Signals that content is aimed at children.
    private val KID_SIGNALS = TermSet(listOf(
        "اطفال", "طفل", "اطفالنا", "كرتون", "كرتونيه", "كارتون", "اناشيد", "انشوده",
        "نشيد", "تعليم", "تعليمي", "تعليميه", "تعلم", "حروف", "ارقام", "الوان",
        "اشكال", "قصص", "قصه", "حكايات", "حكايه", "صغار", "الصغار", "رضع",
        "بيبي", "كيدز", "مغامرات", "مغامره", "مرح", "العاب", "لعبه", "لعب",
        "العاب اطفال", "رسوم متحركه", "براعم", "سبيستون", "طيور الجنه", "وناسه",
        "ماجد", "مفاجات", "تحديات", "تحدي", "عائله", "عائلي", "يوميات", "فرح",
        "نشاط", "تلوين", "رسم", "ابطال", "بطل", "روضه",
        "كوكو ميلون", "بيبي شارك", "مسرحيه", "حلقه", "حلقات",
        "kids", "kid", "children", "child", "cartoon", "cartoons", "nursery", "rhyme",
        "rhymes", "toddler", "toddlers", "baby", "babies", "learn", "learning",
        "abc", "preschool", "bedtime", "animation", "animated", "family friendly",
        "family", "sing along", "toy", "toys", "adventures", "adventure", "fun",
        "games", "game", "challenge", "play", "story", "stories", "show",
    ))

    /**
     * These terms only matter for AGE_9_12; younger levels ignore them.
     */
    private val EDUCATIONAL_SIGNALS = TermSet(listOf(
        "علوم", "علمي", "علميه", "تجارب", "تجربه", "وثائقي", "وثائقيه", "معلومات",
        "فضاء", "رياضيات", "تاريخ", "جغرافيا", "science", "education", "educational",
        "experiment", "experiments", "documentary", "space", "math", "history",
        "facts", "nature", "اختراعات", "كواكب", "حيوانات",
        "ديناصورات", "dinosaur", "dinosaurs", "animals",
    ))
}
