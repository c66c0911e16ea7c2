/*
 * Splits a text string into Token values one at a time: identifiers, functions, hashes, quoted
 * strings, numbers with optional units, and punctuation. In path-geometry mode each letter is
 * instead a single-character command and numbers take no unit. The reader keeps a current
 * character and a one-character lookahead, each with a class bitmask from the ctypes table. Each
 * parse method starts with the first character of its token in cur and leaves cur on the first
 * character after it. next skips whitespace and then dispatches on cur's class, filling the
 * caller's reused Token; it returns EOF once input runs out, and malformed strings or escapes
 * raise ParseException.
 */
package com.tridium.gx.parser;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BDouble;

public
class Tokenizer
{
      ////////////////////////////////////////////////////////////////
      // Input
      ////////////////////////////////////////////////////////////////

      public Tokenizer
            (
                  String                  input,
                  boolean                 pathGeom
            )
      {
            this.pathGeom = pathGeom;
            // Starting at index 0 loads the first two characters into cur and peek.
            initRead(input, 0);
      }

      public
      Token next
            (
                  Token             tmp
            )
      {
            boolean           negate;

            // Records pos-1, which is one past cur's index; it is taken before leading whitespace
            // is skipped.
            tmp.pos = pos-1;
            for (;;)
            {
                  // cur is -1 once input is used up, and every later call also returns EOF.
                  if (cur < 0)
                  {
                        return tmp.set(Token.EOF);
                  }
                  else if ((curType & SPACE) != 0)
                  {
                        read();
                        continue;
                  }
                  break;
            }

            // negative numbers are special case
            negate = false;
            // A minus starts a number only when a digit follows at once: "-5" gives NUM -5.0,
            // while "- 5" or "-x" leaves the minus to parseSymbol as an UNKNOWN token.
            if (cur == '-' && (peekType & NUMBER) != 0)
            {
                  read();
                  negate = true;
            }

            // parse type of token
            if ((curType & NUMBER) != 0)
                  return parseNumber(tmp, negate);

            // This mask test passes for any class with the IDCHAR bit, so letters and every
            // character at or above 128 start an identifier; digits were already taken by the
            // number branch. '-' and '_' have no class, so "font-size" gives ID "font", UNKNOWN
            // "-" and ID "size".
            if ((curType & IDSTART) != 0)
                  return parseId(tmp);

            if (cur == '#')
                  return parseHash(tmp);

            if (cur == '"' || cur == '\'')
                  return parseString(tmp);

            return parseSymbol(tmp);
      }

      Token parseId
            (
                  Token             tmp
            )
      {
            // In path mode each letter is a one-character command and is not lowercased: "M10 20L5
            // 5" gives PATHCMD 'M', NUM 10, NUM 20, PATHCMD 'L', NUM 5, NUM 5.
            if (pathGeom)
            {
                  tmp.set(Token.PATHCMD);
                  tmp.pathcmd = cur;
                  read();
                  return tmp;
            }

            tmp.set(Token.ID);
            tmp.str = parseIdStr();
            // An identifier directly followed by '(' becomes a FUNCTION and the '(' is consumed,
            // so "rgb(" is one token and no LPAREN follows it; a space before the paren keeps the
            // token an ID.
            if (cur == '(')
            {
                  read();
                  tmp.type = Token.FUNCTION;
            }
            return tmp;
      }

      Token parseHash
      (
            Token             tmp
      )
      {
            tmp.set(Token.HASH);
            read();
            // "#ff0000" gives HASH with str "ff0000"; a bare '#' with no identifier character
            // after it gives HASH with an empty str.
            if ((curType & IDCHAR) != 0)
                  tmp.str = parseIdStr();
            else
                  tmp.str = "";
            return tmp;
      }

      String parseIdStr()
      {
            StringBuffer            buf;

            buf = new StringBuffer(32);
            do
            {
                  // Identifiers are lowercased, so "Red" and "RED" both give "red". The do-loop
                  // takes cur at least once because every caller enters with an identifier
                  // character in cur.
                  buf.append(TextUtil.toLowerCase((char)cur));
                  read();
            }
            while ((curType & IDCHAR) != 0);
            return buf.toString();
      }

      Token parseNumber
            (
                  Token             tmp,
                  boolean           negate
            )
      {
            double            d;
            StringBuffer      s;

            tmp.set(Token.NUM);
            s = new StringBuffer(32);
            s.append((char)cur);

            // parse mantissa
            for (;;)
            {
                  read();
                  // Digits and dots are gathered in any order; BDouble.decode below decides
                  // whether the text is a number.
                  if (cur == '.' || (curType & NUMBER) != 0)
                        s.append((char)cur);
                  else
                        break;
            }

            // parse exponent
            if (cur == 'e' || cur == 'E')
            {
                  // For "1.5e+3", this appends 'e', and parseExponent then appends '+' and '3', so
                  // "1.5e+3" is decoded as 1500.
                  s.append((char)cur);
                  parseExponent(s);
            }

            d = BDouble.decode(s.toString());
            // The sign is applied after decoding because next already consumed the minus before
            // the digits.
            if (negate)
                  d = -d;
            tmp.num = d;

            // In path mode no unit is read, so a letter right after a number becomes the next path
            // command.
            if (pathGeom)
                  return tmp;

            // A suffix turns the number into a DIMEN: "50%" gives 50 with "%", and "12px" gives 12
            // with "px"; "12 px" stays a NUM followed by an ID.
            if (cur == '%')
            {
                  read();
                  tmp.type = Token.DIMEN;
                  tmp.str = "%";
            }
            else if ((curType & IDCHAR) != 0)
            {
                  tmp.type = Token.DIMEN;
                  tmp.str = parseIdStr();
            }

            return tmp;
      }

      /**
       * Entered with the 'e' in cur; reads an optional sign and then the run of exponent digits.
       */
      private final void parseExponent(StringBuffer s)
      {
            // sign
            if (peek == '+' || peek == '-')
            {
                  read();
                  s.append((char)cur);
            }

            // digits
            if ((peekType & NUMBER) == 0)
                  error("exponent " + (char)cur);
            // Moves past the 'e' or the sign, so cur holds the first exponent digit.
            read();
            while ((curType & NUMBER) != 0)
            {
                  s.append((char)cur);
                  read();
            }
      }

      Token parseString
            (
                  Token             tmp
            )
      {
            int                     q;
            StringBuffer            s;

            tmp.set(Token.STRING);
            // q records which quote opened the string, so the other kind may appear inside
            // unescaped, as in 'say "hi"'.
            q = cur;
            if (cur != '"' && cur != '\'')
                  throw error("string " + ((char)cur));
            read();
            s = new StringBuffer(32);
            for (;;)
            {
                  int         i;

                  if (cur == q)
                  {
                        read();
                        break;
                  }
                  if (cur == '\\')
                  {
                        unescape(s);
                        continue;
                  }
                  i = cur;
                  s.append((char)i);
                  read();
                  // Reaching the end of input before the closing quote raises ParseException.
                  if (cur == -1)
                  {
                        throw error("String literal not terminated");
                  }
            }
            tmp.str = s.toString();

            return tmp;
      }

      /**
       * Entered with the backslash in cur. Handles \n, \' and \", plus a hex code ended by ';'
       * such as "\9;", which is the form Token.escape writes.
       */
      void unescape
            (
                  StringBuffer      s
            )
      {
            int         digit, uc;

            if (cur != '\\')
                  throw error("IllegalState");

            read();
            if (cur == 'n')
            {
                  read();
                  s.append('\n');
                  return;
            }
            if (cur == '\'')
            {
                  read();
                  s.append('\'');
                  return;
            }
            if (cur == '"')
            {
                  read();
                  s.append('"');
                  return;
            }
            // Any other character after the backslash, including a second backslash, raises
            // ParseException.
            if ((curType & HEX) == 0)
                  throw error("Invalid escape sequence");

            uc = 0;
            for (;;)
            {
                  if (cur == ';')
                  {
                        read();
                        break;
                  }
                  if ((curType & HEX) == 0)
                        throw error("Unterminated escape sequence");
                  digit = TextUtil.hexCharToInt((char)cur);
                  // Each hex digit shifts the code four bits left; the final cast to char keeps
                  // only the low 16 bits.
                  uc = (uc << 4) | digit;
                  read();
            }
            s.append((char)uc);
      }

      Token parseSymbol
            (
                  Token             tmp
            )
      {
            int             ch;

            ch = cur;
            // Consumes the character before the switch, so even an unknown character moves the
            // reader forward.
            read();
            switch (ch)
            {
                  case '#':
                        return tmp.set(Token.HASH);

                  case '(':
                        return tmp.set(Token.LPAREN);

                  case ')':
                        return tmp.set(Token.RPAREN);

                  case '*':
                        return tmp.set(Token.STAR);

                  case '+':
                        return tmp.set(Token.PLUS);

                  case ',':
                        return tmp.set(Token.COMMA);

                  case '.':
                        return tmp.set(Token.DOT);

                  case '/':
                        return tmp.set(Token.SLASH);

                  case ':':
                        return tmp.set(Token.COLON);

                  case ';':
                        return tmp.set(Token.SEMICOLON);

                  case '=':
                        return tmp.set(Token.EQ);

                  case '[':
                        return tmp.set(Token.LBRACKET);

                  case ']':
                        return tmp.set(Token.RBRACKET);

                  case '{':
                        return tmp.set(Token.LBRACE);

                  case '}':
                        return tmp.set(Token.RBRACE);

                  // Any unmatched character, such as a lone '-' or a '%' outside a number, becomes
                  // UNKNOWN with the character kept in str, and toString shows it as "?-?".
                  default:
                        tmp.set(Token.UNKNOWN);
                        tmp.str = "" + (char)ch;
                        return tmp;
            }
      }

      ////////////////////////////////////////////////////////////////
      // Underlying
      ////////////////////////////////////////////////////////////////

      ParseException error(String msg)
      {
            // Returns the exception instead of throwing it, so each call site must throw the
            // result itself.
            return new ParseException(msg);
      }

      /////////////////////////////////////////////////////////////
      // State
      /////////////////////////////////////////////////////////////

      void initRead
            (
                  String        buf,
                  int           start
            )
      {
            // Resets the reader to start and prefetches cur and peek, leaving pos at start+2. An
            // index past the end is caught and gives -1, so an empty string leaves both at -1 and
            // next returns EOF at once.
            this.buf = buf;
            this.pos = start;
            len = buf.length();
            try
            {
                  cur = buf.charAt(pos++);
            }
            catch (Exception e)
            {
                  cur = -1;
            }
            curType = ctype(cur);
            try
            {
                  peek = buf.charAt(pos++);
            }
            catch (Exception e)
            {
                  peek = -1;
            }
            peekType = ctype(peek);
      }

      char charAt
            (
                  int               pos
            )
      {
            return buf.charAt(pos);
      }

      void read()
      {
            // Moves the lookahead into cur. Once pos reaches len, peek becomes -1, and the next
            // read makes cur -1 as well.
            cur = peek;
            curType = peekType;
            if (pos >= len)
            {
                  peek = -1;
            }
            else
            {
                  peek = buf.charAt(pos++);
            }
            peekType = ctype(peek);
      }

      String eat
            (
                  int         start
            )
      {
            // Marks the reader as used up, so the next call to next returns EOF, and returns all
            // text from start to the end.
            pos = buf.length();
            peek = cur = -1;

            return buf.substring(start);
      }

      /** consume through command closing paren
       **/
      String eatToRParen
            (
                  int               start
            )
      {
            int             depth;
            StringBuffer    buf2;

            buf2 = new StringBuffer();
            // Restarts the reader at index start-1 and copies characters until a ')' at nesting
            // depth zero, which stays in cur and is not copied; "a(b)c)d" gives "a(b)c". The loop
            // also stops at end of input or a NUL character, because it needs cur > 0.
            initRead(buf, start-1);
            depth = 0;
            while (cur > 0)
            {
                  if (cur == '(')
                        depth++;
                  if (cur == ')')
                  {
                        if (depth == 0)
                              break;
                        depth--;
                  }
                  buf2.append((char)cur);
                  read();
            }

            return buf2.toString();
      }

      static final int    IDCHAR = 0x1;
      /**
       * IDSTART is 0x3, so it includes the IDCHAR bit, and a test against IDSTART also passes for
       * classes that have only IDCHAR.
       */
      static final int    IDSTART = 0x3;
      static final int    NUMBER = 0x4;
      static final int    HEX = 0x8;
      static final int    SPACE = 0x10;

      ////////////////////////////////////////////////////////////////
      // Char Utils
      ////////////////////////////////////////////////////////////////

      static final byte ctypes[] = new byte[128];

      /**
       * Only ASCII has table entries. Letters are IDSTART, digits are IDCHAR, NUMBER and HEX, a-f
       * and A-F add HEX to their letters, and five whitespace characters are SPACE.
       */
      static
      {
            int         i;

            for (i = 'a'; i <= 'z'; i++)
                  ctypes[i] |= IDSTART;
            for (i = 'A'; i <= 'Z'; i++)
                  ctypes[i] |= IDSTART;
            for (i = '0'; i <= '9'; i++)
                  ctypes[i] |= IDCHAR | NUMBER | HEX;
            for (i = 'a'; i <= 'f'; i++)
                  ctypes[i] |= HEX;
            for (i = 'A'; i <= 'F'; i++)
                  ctypes[i] |= HEX;
            ctypes[' '] |= SPACE;
            ctypes['\n'] |= SPACE;
            ctypes['\r'] |= SPACE;
            ctypes['\t'] |= SPACE;
            ctypes['\f'] |= SPACE;
      }

      static int ctype
            (
                  int               c
            )
      {
            // The end-of-input marker -1 has no class, and any character at or above 128 counts as
            // an identifier character.
            if (c < 0)
                  return 0;
            if (c < 128)
                  return ctypes[c];
            return IDCHAR;
      }

      ////////////////////////////////////////////////////////////////
      // Test
      ////////////////////////////////////////////////////////////////

      public static
      void main
            (
                  String[] args
            )
      {
            Tokenizer         tokenizer;
            Token             tmp;

            // Prints each token of the first command-line argument, one per line, in normal
            // (non-path) mode.
            tokenizer = new Tokenizer(args[0], false);
            tmp = new Token();

            while (tokenizer.next(tmp).type != Token.EOF)
                  System.out.println(tmp);
      }

      ////////////////////////////////////////////////////////////////
      // Fields
      ////////////////////////////////////////////////////////////////

      private String    buf;
      /**
       * pos is the index of the next character to fetch into peek, which is two past cur's index
       * while both are in range.
       */
      private int       pos, len;
      /**
       * cur and peek are chars widened to int so that -1 can mark the end of input.
       */
      private int       cur;
      private int       peek;
      private int       curType;
      private int       peekType;
      private boolean   pathGeom;
}
