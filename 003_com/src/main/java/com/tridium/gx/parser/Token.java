/*
 * Holds one lexical token as a mutable record that callers reuse from token to token. It carries
 * an integer type code that indexes TYPES, a numeric value for NUM and DIMEN, and text for
 * identifiers, functions, hashes, strings, units and unknown characters. It also keeps a
 * path-command character and a source position. The matching tests compare type and text together,
 * set clears the token for reuse, copy takes a snapshot of it, and toString writes it back in
 * source-like form, using escape for string contents.
 */
package com.tridium.gx.parser;

public
class Token
{
      /**
       * Each constant is also the index of its display text in TYPES, so the two lists must keep
       * the same order.
       */
      public static final int UNKNOWN = 0, DOT = 1, COMMA = 2, SEMICOLON = 3,
                COLON = 4, LBRACE = 5, RBRACE = 6, LPAREN = 7, RPAREN = 8,
                LBRACKET = 9, RBRACKET = 10, SLASH = 11, STAR = 12, PLUS = 13,
                EQ = 14, ID = 15, STRING = 16, HASH = 17, FUNCTION = 18,
                NUM = 19, DIMEN = 20, PATHCMD = 21, EOF = 22;

      public static final String TYPES[] =
      {
            "unknown", ".", ",", ";", ":", "{", "}", "(", ")", "[", "]",
            "/", "*", "+", "=", "id", "string", "hash", "function", "num",
            "dimen", "pathcmd", "eof"
      };

      public int type;
      public double num;
      public String str;
      public int pathcmd;
      public int pos;

      public
      boolean num()
      {
            boolean result;

            result = false;
            if (type == NUM)
                  result = true;
            return result;
      }

      public
      boolean id
            (
                  String       token
            )
      {
            boolean        result;

            result = false;
            // The type test runs first, so str is compared only for ID tokens; the comparison is
            // exact and case-sensitive, and the tokenizer lowercases identifiers, so callers must
            // pass lowercase text.
            if (type == ID && str.equals(token))
                  result = true;
            return result;
      }

      public
      boolean function
            (
                  String       token
            )
      {
            boolean        result;

            result = false;
            if (type == FUNCTION && str.equals(token))
                  result = true;
            return result;
      }

      public
      boolean dimen
            (
                  String       unit
            )
      {
            boolean        result;

            result = false;
            if (type == DIMEN && str.equals(unit))
                  result = true;
            return result;
      }

      public
      Token set
            (
                  int                 type
            )
      {
            // Clears num and str so values from an earlier use of this reused token do not carry
            // over; pos and pathcmd are left as they were, and str becomes "" rather than null so
            // the text tests can call equals on it.
            this.type = type;
            num = 0;
            str = "";

            return this;
      }

      public
      Token copy()
      {
            // Returns a new Token, so the caller can keep it while the original is reused for the
            // next token.
            return new Token().copy(this);
      }

      public
      Token copy
            (
                  Token         token
            )
      {
            type = token.type;
            num = token.num;
            str = token.str;
            pos = token.pos;
            pathcmd = token.pathcmd;
            return this;
      }

      public
      String toString()
      {
            switch (type)
            {
                  case UNKNOWN:
                  {
                        return "?" + str + "?";
                  }
                  case ID:
                  {
                        return str;
                  }
                  case STRING:
                  {
                        return "\"" + escape(str) + "\"";
                  }
                  case HASH:
                  {
                        return "#" + str;
                  }
                  case FUNCTION:
                  {
                        return str + '(';
                  }
                  case NUM:
                  {
                        // Uses Java's double-to-string form, so 3 prints as "3.0".
                        return "" + num;
                  }
                  case DIMEN:
                  {
                        // For example, num 12 with str "px" prints as "12.0px".
                        return "" + num + str;
                  }
                  case PATHCMD:
                  {
                        return "" + (char)pathcmd;
                  }
                  default:
                  {
                        // Punctuation and EOF fall through to their fixed text in TYPES.
                        return TYPES[type];
                  }
            }
      }

      public static
      String escape
            (
                  String        s
            )
      {
            StringBuffer            buf;
            int                     i;

            buf = new StringBuffer(s.length());
            for (i = 0; i < s.length(); i++)
            {
                  char            c;

                  c = s.charAt(i);
                  // Characters 0x20 to 0x7f pass through unchanged. A newline becomes backslash-n,
                  // and any other character becomes a backslash, its hex code and a semicolon; for
                  // example, a tab (0x9) becomes "\9;", which is the form Tokenizer.unescape reads
                  // back.
                  if (0x20 <= c && c <= 0x7f)
                        buf.append(c);
                  else if (c == '\n')
                        buf.append("\\n");
                  else
                        buf.append("\\" + Integer.toHexString(c) + ";");
            }
            return buf.toString();
      }
}
