/*
 * Checks, by example, how the package's string, conversion, collection and logging helpers treat
 * escapes, nulls, empty input and values of a type that differs from the template. Most tests are
 * single calls compared against expected values. The pool test relies on a released builder being
 * handed back by the next acquire. The last test feeds a small space-splitting converter into
 * JoinedTextPipe and also nests one pipe inside another.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.util.text.ParseContext;
import app.util.text.StringChunk;
import app.util.text.TextChunk;
import app.util.text.TokenStream;
import arc.LogFormatter;
import arc.dtype.HierarchicalId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class TextTest {

    @Test
    public void escapeAndUnescapeJavaLiterals() {
        // A single quote gets a backslash in front of it.
        assertEquals("a\\'b", StringUtils.escape("a'b"));
        // The second argument, a doubled backslash, is put in front of the '|' given as the third.
        assertEquals("x\\\\|y", StringUtils.escape("x|y", "\\\\", '|'));
        // \n becomes a newline, and \' becomes the quote character passed as the delimiter.
        assertEquals("a\nb'", StringUtils.unescape("a\\nb\\'", '\''));
        assertEquals("ABC", StringUtils.unescape("\\u0041BC", '\''));
        // Octal escapes: \101 is 65, which is 'A'. Below, \0 is NUL, and \77 is 63, which is '?',
        // so two digits are enough.
        assertEquals("Axy", StringUtils.unescape("\\101xy", '\''));
        assertEquals("a\0b", StringUtils.unescape("a\\0b", '\''));
        assertEquals("?!", StringUtils.unescape("\\77!", '\''));
        // With '|' as the delimiter, \| unescapes to a plain '|'.
        assertEquals("x|", StringUtils.unescape("x\\|", '|'));
    }

    @Test
    public void invalidEscapesThrow() {
        // An unknown escape and a trailing lone backslash both fail with the same message prefix.
        for (String s : new String[] { "\\q", "abc\\" }) {
            try {
                StringUtils.unescape(s, '\'');
                fail(s);
            } catch (Exception e) {
                assertTrue(e.getMessage().startsWith("Invalid string literal"));
            }
        }
    }

    @Test
    public void joinSkipsOrKeepsNulls() {
        assertEquals("a,b,c", StringUtils.join(Arrays.asList("a", "b", "c").iterator(), ","));
        // Without the skip flag, each null becomes an empty field: [null,a,null,b] gives ",a,,b".
        assertEquals(",a,,b", StringUtils.join(Arrays.asList(null, "a", null, "b").iterator(), ","));
        assertEquals("a,b", StringUtils.join(Arrays.asList(null, "a", null, "b").iterator(), ",", true));
        // An empty input gives null, not an empty string, and so does an input left empty once its
        // nulls are skipped.
        assertNull(StringUtils.join(new ArrayList().iterator(), ","));
        assertNull(StringUtils.join(Arrays.asList((Object) null).iterator(), ",", true));
        assertEquals("[a,null,3]", StringUtils.listToString(Arrays.asList("a", null, 3)));
        // The rest of each word is lowercased, the double space collapses to one, and the trailing
        // space is dropped.
        assertEquals("Hello World", StringUtils.capitalizeWords("hELLO  wORLD "));
        assertEquals("Ab|Cd", StringUtils.capitalizeWords("aB||cD", "|"));
    }

    @Test
    public void pooledBuildersGrowKeepingTheirContent() {
        // The capacity of 2 is below the 11 characters appended, so the builder has to grow while
        // keeping what it already holds.
        CharBuilder b = BufferPool.acquire(2);
        b.append("hello");
        b.append(' ');
        b.append("world".toCharArray(), 0, 5);
        assertEquals("hello world", b.toString());
        assertEquals("llo", b.subSequence(2, 5).toString());
        BufferPool.release(b);
        // The released builder comes back from the next acquire as the same instance, with its
        // length reset to 0.
        CharBuilder again = BufferPool.acquire(4);
        assertSame(b, again);
        assertEquals(0, again.length());
        BufferPool.release(again);
    }

    @Test
    public void convertFollowsTheTemplateType() {
        // The template's type picks the target: an int template parses "42".
        assertEquals(42, Converter.convert("42", 0));
        // Narrowing 300 to a byte wraps around: 300 - 256 = 44.
        assertEquals((byte) 44, Converter.convert(300, (byte) 0));
        assertEquals(1234L, Converter.convert(new Date(1234), 0L));
        assertNull(Converter.convert("x", 0));
        assertEquals("7", Converter.convert(7, ""));
        // A list template splits on commas and trims, so "a, b" gives [a, b].
        assertEquals(Arrays.asList("a", "b"), Converter.convert("a, b", new ArrayList()));
        // Only the template's type matters: its own value 1 is ignored, and a segment that is not
        // a number gives null.
        assertEquals("1.2.3", Converter.convert("1.2.3", new HierarchicalId(new long[] { 1 })).toString());
        assertNull(Converter.convert("1.x", new HierarchicalId(new long[] { 1 })));
        // Boolean parsing ignores case, but anything other than true or false gives null.
        assertEquals(Boolean.TRUE, Converter.convert("TRUE", Boolean.FALSE));
        assertNull(Converter.convert("maybe", Boolean.FALSE));
        assertNull(Converter.convert("junk", new Date()));
        java.sql.Date sqlDate = new java.sql.Date(0);
        // A java.sql.Date already is a Date, so it comes back as the same object.
        assertSame(sqlDate, Converter.convert(sqlDate, new Date()));
        assertEquals(String.class, Converter.convert(new Object(), "").getClass());
        // A Range template turns the scalar 5 into a range whose min and max are both 5.
        Range r = (Range) Converter.convert(5, new Range(null, 1, true, 10, true));
        assertEquals(5, r.getMin());
        assertEquals(5, r.getMax());
        try {
            // Unlike convert, cast throws, naming both classes in its message.
            Converter.cast("x", 0);
            fail();
        } catch (ClassCastException e) {
            assertEquals("Cannot cast class java.lang.String to class java.lang.Integer", e.getMessage());
        }
    }

    @Test
    public void mapAndFilterDropNullsAndGiveNullForEmptyInput() throws Exception {
        // The mapper returns null for 2 and map drops that result, so [1,2,3] gives [10,30].
        Mapper tenfold = v -> (Integer) v == 2 ? null : (Integer) v * 10;
        assertEquals(Arrays.asList(10, 30), CollectionOps.map(Arrays.asList(1, 2, 3), tenfold));
        // An empty list and a null input both give null rather than an empty list.
        assertNull(CollectionOps.mapList(new ArrayList(), tenfold));
        assertEquals(Arrays.asList(2), CollectionOps.filter(Arrays.asList(1, 2, 3), v -> (Integer) v == 2));
        assertNull(CollectionOps.filter(null, v -> true));
    }

    @Test
    public void logLinesCarryThreadPrefixTimeAndLevel() {
        // Level 3 prints as INFO. The line runs [thread id and name], prefix, date and time with
        // milliseconds, level, then message.
        String line = LogFormatter.format(3, "pfx", "msg", true);
        Thread t = Thread.currentThread();
        assertTrue(line, line.matches("\\[" + t.getId() + " \\Q" + t.getName()
                + "\\E\\]:pfx:\\d\\d-[^-]+-\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}:INFO:msg"));
        // An unrecognised level such as 42 prints as UNKNOWN.
        assertTrue(LogFormatter.format(42, null, "m", false).endsWith(":UNKNOWN:m"));
    }

    /** Splits the context's text on spaces, so runs of spaces give empty tokens. */
    static class Words implements app.util.text.Converter {
        /**
         * Returning itself lets one Words object sit on either side of a pipe.
         */
        public app.util.text.Converter invert() {
            return this;
        }

        public TextChunk joinTokens(ParseContext context) {
            return StringChunk.of(context.text());
        }

        public TokenStream tokenize(ParseContext context) {
            // String.split keeps empty strings between adjacent spaces but drops trailing ones, so
            // "a  b c " gives [a, "", b, c]. The stream returns null once the list runs out.
            final List<String> words = new ArrayList<String>(Arrays.asList(context.text().split(" ")));
            return () -> words.isEmpty() ? null : StringChunk.of(words.remove(0));
        }
    }

    @Test
    public void joinedTextPipeJoinsTokensWithSingleSpaces() {
        Words w = new Words();
        // Empty tokens are dropped and the rest are joined with single spaces.
        JoinedTextPipe pipe = new JoinedTextPipe(w, w, true);
        assertEquals("a b c", pipe.joinTokens(new ParseContext("a  b c ")).text());
        // "  " splits into no tokens at all, and with the flag true the result is null.
        assertNull(pipe.joinTokens(new ParseContext("  ")));
        // With the flag false, no words gives the shared EMPTY chunk instead of null.
        assertSame(StringChunk.EMPTY, new JoinedTextPipe(w, w, false).joinTokens(new ParseContext("")));
        // The inner pipe, inverted, is used as the outer pipe's first converter. " a b" splits to
        // ["", a, b] and comes out as "a b".
        JoinedTextPipe outer = new JoinedTextPipe(pipe.invert(), w, false);
        assertEquals("a b", outer.joinTokens(new ParseContext(" a b")).text());
        assertSame(StringChunk.EMPTY, outer.joinTokens(new ParseContext(" ")));
    }
}
