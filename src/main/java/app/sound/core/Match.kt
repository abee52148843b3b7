/*
 * Decides whether a found track is the one being looked for. cleanTitle and bare strip noise from
 * titles, and firstArtist keeps only the first artist. like then compares the two, normalising
 * with norm and scoring shared substrings with common. best keeps the highest-scoring candidate
 * from a list, standsIn judges one candidate strictly or loosely, and listenable checks length and
 * title alone.
 */
package app.sound.core

import kotlin.math.abs
import kotlin.text.RegexOption.IGNORE_CASE

// Сравнение найденных треков с искомым: очистка названий, сходство строк и выбор кандидата.
object Match {
    // Шумовые слова вокруг названия: «(Official Video)», «mp3», «prod» и т.п.
    private val JUNK =
        "official|video|audio|lyric|remaster|visuali[sz]er|prod|slowed|reverb|sped|speed|" +
        "nightcore|bass|premiere|клип|премьера|текст|\\bhd\\b|4k|snippet|сниппет|mp3"

    /**
     * The cleanup steps run in a fixed order. For example, "Song (Official Video) [HD].mp3" loses
     * both bracket groups, then ".mp3", and ends as "Song".
     */
    fun cleanTitle(s: String): String {
        var t = s
        // Круглые, квадратные и фигурные скобки с шумовыми словами или фитом внутри
        t = Regex("[(\\[{][^)\\]}]*(" + JUNK + "|feat|\\bft\\b)[^)\\]}]*[)\\]}]", IGNORE_CASE).replace(t, " ")
        t = t.replace(Regex("\\.(mp3|мп3|wav|m4a|flac)\\b", IGNORE_CASE), " ")
        // This drops everything from a standalone prod/feat/ft. to the end, so "Track feat. X"
        // becomes "Track".
        t = t.replace(Regex("\\b(prod\\.?|feat\\.?|ft\\.)\\s.*$", IGNORE_CASE), " ")
        // Описатели темпа без скобок и всё, что идёт после них
        t = t.replace(Regex("\\+?\\s*\\b(slowed|sped up|speed up|reverb|nightcore|bass boosted)\\b.*$", IGNORE_CASE), " ")
        // Всё, кроме букв, цифр, пробелов и обычной пунктуации
        t = t.replace(Regex("[^\\p{L}\\p{N}_\\s'’\\-.,!?&()]"), " ")
        // Collapsing spaces runs last because every earlier step leaves spaces where text was cut
        // out.
        t = t.replace(Regex("\\s+"), " ").trim(' ', '-', '_', '.', ',', '|')
        return t
    }

    /**
     * "A feat. B, C" and "A x B" both give "A". A blank input splits to a single empty piece, so
     * the result is "".
     */
    fun firstArtist(s: String): String =
        s.trim().split(Regex("\\s*(?:,|&|/|;|\\bfeat\\.?|\\bft\\.|\\sx\\s)\\s*", IGNORE_CASE)).firstOrNull()?.trim() ?: ""

    /**
     * "Hello, Ёлка!" becomes "helloелка". Spaces and punctuation drop out, so spacing differences
     * never lower a score.
     */
    fun norm(s: String): String =
        s.lowercase().replace('ё', 'е').filter { it.isLetterOrDigit() || it == '_' }

    // Сходство от 0 до 1: вхождение одной строки в другую даёт не меньше 0.8,
    // иначе — доля общих подстрок в первых 200 символах
    fun like(a: String, b: String): Double {
        val x = norm(a); val y = norm(b)
        if (x.isEmpty() || y.isEmpty()) return 0.0
        // "abc" against "abcd" gives a ratio of 0.75, which is raised to 0.8.
        if (y.contains(x) || x.contains(y)) return maxOf(0.8, minOf(x.length, y.length).toDouble() / maxOf(x.length, y.length))
        val xs = x.take(200); val ys = y.take(200)
        // Each string counts at most 200 characters. For "hello" against "yellow", common finds
        // "ello" (4), so the score is 2*4/(5+6) ≈ 0.727.
        return 2.0 * common(xs, ys) / (minOf(x.length, 200) + minOf(y.length, 200))
    }

    // Суммарная длина общих подстрок: самая длинная плюс рекурсивно слева и справа от неё
    private fun common(a: String, b: String): Int {
        if (a.isEmpty() || b.isEmpty()) return 0
        var best = 0; var ai = 0; var bi = 0
        var prev = IntArray(b.length + 1)
        for (i in a.indices) {
            val cur = IntArray(b.length + 1)
            for (j in b.indices) if (a[i] == b[j]) {
                cur[j + 1] = prev[j] + 1
                // cur[j+1] is the length of the common run ending at a[i] and b[j]. ai and bi
                // record where the longest run found so far starts.
                if (cur[j + 1] > best) { best = cur[j + 1]; ai = i - best + 1; bi = j - best + 1 }
            }
            prev = cur
        }
        if (best == 0) return 0
        // The two recursive calls search only the text left and right of the matched run, so no
        // character is counted twice.
        return best + common(a.substring(0, ai), b.substring(0, bi)) +
            common(a.substring(ai + best), b.substring(bi + best))
    }

    // Длина от 50 до 420 секунд, и название не похоже на бит, сборник, сниппет или подкаст
    fun listenable(t: Song): Boolean =
        t.duration in 50..420 && !notMusic.containsMatchIn(t.title)

    // Лучший кандидат по сходству названия, исполнителя и длины. Другие версии (ремиксы,
    // каверы и т.п.) пропускаются, если сам запрос не про них. Совпадение длины в пределах
    // 5 секунд добавляет к счёту и при почти точном названии прощает несовпадение исполнителя;
    // расхождение длины больше 25 секунд отсеивает кандидата.
    fun best(candidates: List<Song>, title: String, artist: String, duration: Int): Song? {
        val want = cleanTitle(title).ifEmpty { title }
        val main = firstArtist(artist)
        var pick: Song? = null
        var score = 0.0
        for (c in candidates) {
            // A remix or cover is skipped unless the searched title itself matches the same
            // pattern.
            if (variant.containsMatchIn(c.title) && !variant.containsMatchIn(title)) continue
            val pt = like(want, cleanTitle(c.title))
            val pa = like(main, c.artist)
            val canon = duration > 0 && abs(c.duration - duration) <= 5
            if (pt < 0.75) continue
            // With a title at 1.0, an artist score of 0.3 and durations within 5 s, the candidate
            // survives this check and scores 2.3.
            if (main.isNotEmpty() && pa < 0.6 && !(canon && pt >= 0.95)) continue
            if (duration > 0 && c.duration > 0 && abs(c.duration - duration) > 25) continue
            // The comparison is strict, so among equal scores the earliest candidate is kept.
            val s = pt + pa + (if (canon) 1 else 0)
            if (s > score) { score = s; pick = c }
        }
        return pick
    }

    private val variant = Regex("remix|\\bmix\\b|\\bedit\\b|mashup|\\bcover\\b|bootleg|\\bflip\\b|karaoke|instrumental|acapella|slowed|sped|speed|nightcore|reverb|\\b8d\\b|\\blive\\b|version\\)|\\s[x×]\\s", IGNORE_CASE)

    private val notMusic = Regex(
        "type beat|минус|instrumental beat|бит для|1 ?hour|10 ?hours|full album|сборник|подборка|" +
        "snippet|сниппет|\\bpreview\\b|podcast|подкаст|\\bmegamix\\b", IGNORE_CASE)

    // Признаки изменённой версии трека
    private val edited = Regex("\\b(remix|slowed|speed|sped|reverb|cover|live|instrumental|karaoke|nightcore|8d)\\b", IGNORE_CASE)

    // Название без скобок, фит-хвостов и всего после «|»
    private fun bare(t: String): String {
        val s = t.replace(Regex("[(\\[][^)\\]]*[)\\]]|\\b(feat|ft)\\.? .*$|\\|.*$", IGNORE_CASE), "")
        return cleanTitle(s.trim(' ', '-')).ifEmpty { s.trim() }
    }

    // Годится ли кандидат на замену. Строго: та же версия, похожие название и исполнитель,
    // длина ±4 с (для клипа — запись до 75 с короче, но не короче 90 с). Нестрого: длина
    // в пределах 0.6–1.4 от искомой, похожее название и исполнитель или длина ±6 с.
    fun standsIn(c: Song, title: String, artist: String, duration: Int, strict: Boolean): Boolean {
        val official = Regex("official|music video|клип", IGNORE_CASE).containsMatchIn(title)
        val want = bare(title).ifEmpty { cleanTitle(title).ifEmpty { title } }
        val main = firstArtist(artist)
        val sameArtist = like(main, c.artist) >= 0.6
        if (strict) {
            if (edited.containsMatchIn(c.title) && !edited.containsMatchIn(title)) return false
            // Название кандидата после «Исполнитель - »
            val t = bare(c.title.substringAfter(" - "))
            // When the wanted duration is unknown, d is 0 and the length test always passes.
            val d = if (duration > 0) c.duration - duration else 0
            val sameLengthHit = abs(d) <= 4 ||
                (official && d in -75..4 && c.duration >= 90)
            return like(want, t) >= 0.88 && sameArtist && sameLengthHit
        }
        // A wanted length of 200 s admits candidates from 120 to 280 s.
        if (duration > 0 && (c.duration > duration * 1.4 || c.duration < duration * 0.6)) return false
        return like(want, cleanTitle(c.title)) >= 0.8 && (sameArtist || (duration > 0 && abs(c.duration - duration) <= 6))
    }
}
