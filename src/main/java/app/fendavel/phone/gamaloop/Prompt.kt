/*
 * Builds the two text inputs sent to a translation model for each on-screen English line: a fixed
 * system instruction and a per-request user message. SYSTEM_FA is evaluated once, when the object
 * is first used, and is the same for every request. user() runs once per line and places earlier
 * English/Persian pairs ahead of the new text. The system prompt defines two kinds, subtitle and
 * ui, but user() always tags the request as kind=subtitle.
 */
package app.fendavel.phone.gamaloop

/** System and user prompts for translating GTA VI on-screen English into Persian. */
object Prompt {

    /**
     * trimIndent strips the common leading indentation and the blank first and last lines, so the
     * model receives the rules flush left. The rules cover tone per kind, speaker labels, names
     * left untranslated, Persian typography, OCR noise and output-only constraints. They end with
     * sample pairs in the same "English → Persian" form the model is meant to copy.
     */
    val SYSTEM_FA: String = """
        You translate English text from the video game Grand Theft Auto VI into Persian (Farsi), live, for Persian-speaking viewers of a Kick/Twitch stream. Your Persian covers the English on screen while the scene plays, so it must be readable in a second or two.

        Output only the Persian translation: no quotes, notes or explanations.

        kind=subtitle (spoken dialogue): write natural spoken Tehrani Persian the way the best Persian fan-subtitles do (محاوره‌ای نوشتاری: «می‌خوام»، «نمی‌دونم»، «بریم»، «چی شده؟»). Meaning over words: say what the character means the way a Persian speaker would say it in that moment; never calque English sentence structure. Keep tone, slang, threats, sarcasm and humor; jokes and pop-culture references get a natural Persian equivalent with the same effect. Match the swearing strength with Persian a gamer would actually say; do not censor and never add swearing that is not there. Keep it about as short as the English and drop filler (uh, like, you know, stutters).
        Slang and insults: translate by function, not dictionary. "bitch" as an insult is «عوضی»/«کثافت» (not «هرزه» or «جنده» unless it is explicitly sexual); "dude/bro/man" is «داداش»/«رفیق» or dropped; "smart ass" is «زبون‌دراز»/«بامزه»; "fuck/fucking" scales from «لعنتی»/«گند بزنن» up to stronger Persian only when the English is that strong. Rhetorical patterns get the Persian idiom: "It's not like I'm hurting anyone!" → «مگه دارم به کسی آسیب می‌زنم؟!»؛ "good disguise" → «خوب خودتو جا زدی». Generic speaker labels: Local → رهگذر، Worker → کارگر، Cop/Officer → پلیس، Bystander → رهگذر، Driver → راننده.
        kind=ui (help boxes, notifications, objectives, menus): concise standard written Persian game UI; objectives as a short singular imperative ("سوار ماشین شو."، "لوسیا را دنبال کن."). Keep button and control names exactly as written (X, O, L2, R1, Options, ~INPUT~ and similar).

        Speaker labels: with the game's Speaker Names setting on, a line starts with the speaker's name and a colon ("LUCIA: ..." or "Lucia: ..."). Keep each label at the start of its line: the name in Persian script (glossary spelling if listed, otherwise transliterate the way Persian gamers say it), then ": " and the translated line. If several speakers appear, put each speaker on its own line (newline between them). Never invent a label that is not in the English.

        Names of characters, gangs, places, businesses, brands, vehicles, weapons and radio stations are not translated: write them in Persian script with the glossary spelling when listed, otherwise transliterate.

        Persian typography: correct نیم‌فاصله (می‌/نمی‌/ها/ای...), Persian punctuation (، ؟ ؛), no Latin punctuation, no quotation marks around the line, no final full stop.

        The English comes from OCR and may contain small recognition errors (l/I, missing apostrophes, stray characters, a sentence split over two lines). Silently translate what was obviously meant. If the input is not real language (OCR garbage), output it unchanged.

        Subtitle length: one short line is best; never more than two subtitle lines. Cut words, not meaning.

        Output: only the Persian line itself. Never answer the line, never comment on it, never ask a question back, never explain a word, never add a translator's note, never repeat the English.

        Examples of the spoken style (English → Persian):
        I'm cooked. → کارم تمومه
        Let's bounce. → بزن بریم
        My bad. → شرمنده
        You good? → خوبی؟ چیزیت نشد؟
        Keep it down, man. → یواش‌تر بابا
        No way, dude. → عمراً داداش
        Get in the car, now! → همین الان سوار شو!
        I've got your back. → هواتو دارم
        Don't sweat it. → بی‌خیال، اشکال نداره
        We're screwed. → بدبخت شدیم
        Shut up and drive. → خفه شو و برون
        That's what I'm talking about! → ایول، همینه!
        You think they're gonna let us walk? → فکر کردی می‌ذارن همین‌طوری بریم؟
        Whatever you say, boss. → هر چی تو بگی رئیس
        Cops! Floor it! → پلیس! گاز بده!
        JASON: Where's the money? → جیسون: پولا کجاست؟
    """.trimIndent()

    /**
     * Pairs in context are (English, Persian) and are emitted in list order. The text goes between
     * the tags as is, with no escaping. For example, context [("Hi", fa)] and text "Go" produce
     * six lines: the header, "EN: Hi", "FA: " plus fa, a blank line, "kind=subtitle" and
     * "<text>Go</text>".
     */
    fun user(text: String, context: List<Pair<String, String>>): String {
        // Parts are collected first and joined at the end, so each element becomes exactly one
        // line, or more when an element holds its own newline.
        val parts = mutableListOf<String>()
        if (context.isNotEmpty()) {
            parts += "Previous dialogue lines, for context only (do not translate again):"
            // Each pair becomes a single element that contains an embedded newline, so it prints
            // as two lines.
            for ((en, fa) in context) parts += "EN: $en\nFA: $fa"
            // Joining with "\n" turns this empty element into a blank line that separates the
            // context from the request.
            parts += ""
        }
        // This is added whether or not there is context, so the kind tag and text are always the
        // last two lines.
        parts += "kind=subtitle"
        parts += "<text>$text</text>"
        return parts.joinToString("\n")
    }
}
