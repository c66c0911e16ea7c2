package com.tridium.asm;

import java.util.ArrayDeque;

/**
 * Code is the bytecode of one method.  add() appends an instruction and
 * returns its offset, so branches and switch tables can be patched in
 * code later.  Branch operands are offsets relative to the branch
 * instruction, as in the class file.
 */
public class Code
  implements OpCodes
{
  public Code(Assembler asm)
  {
    this.asm = asm;
    this.cp = asm.cp;
    this.code = new Buffer(64);
  }

////////////////////////////////////////////////////////////////
// Instructions
////////////////////////////////////////////////////////////////

  /**
   * Append an instruction without operands.
   */
  public int add(int op)
  {
    checkOp(op);
    // Instructions that take operands must go through the other add methods, so that their operand
    // bytes get written.
    if (operandSize(op) != 0)
      throw new IllegalArgumentException("opcode " + op + " needs an operand");
    return code.u1(op);
  }

  /**
   * Append an instruction with one operand: a constant pool index, a
   * local variable index, an immediate value or a branch offset.
   */
  public int add(int op, int arg)
  {
    checkOp(op);
    int pos = code.count;
    switch (op)
    {
      case BIPUSH:
        // The operand of bipush is a signed byte.
        if (arg < -128 || arg > 127) throw new IllegalArgumentException("bipush " + arg);
        code.u1(op); code.u1(arg);
        return pos;
      case NEWARRAY:
        code.u1(op); code.u1(arg);
        return pos;
      case LDC:
        // An index above 255 does not fit the one-byte operand of ldc, so the two-byte LDC_W form
        // is written instead. The returned offset is still that of the first byte.
        if (arg > 255) { code.u1(LDC_W); code.u2(arg); }
        else { code.u1(op); code.u1(arg); }
        return pos;
      case ILOAD: case LLOAD: case FLOAD: case DLOAD: case ALOAD:
      case ISTORE: case LSTORE: case FSTORE: case DSTORE: case ASTORE:
      case RET:
        if (arg < 0 || arg > 65535) throw new IllegalArgumentException("local " + arg);
        // The WIDE prefix widens the local index to two bytes. For example, aload 300 becomes
        // WIDE, ALOAD, 0x01, 0x2C.
        if (arg > 255) { code.u1(WIDE); code.u1(op); code.u2(arg); }
        else { code.u1(op); code.u1(arg); }
        return pos;
      case INVOKEINTERFACE:
        code.u1(op);
        code.u2(arg);
        // The count byte is the argument words plus one for the receiver. The fourth byte must be
        // zero, as the class file format requires for invokeinterface.
        code.u1(Jvm.paramWords(cp.getDescriptor(arg)) + 1);
        code.u1(0);
        return pos;
      case GOTO_W: case JSR_W:
        code.u1(op); code.u4(arg);
        return pos;
      default:
        if (operandSize(op) != 2) throw new IllegalArgumentException("opcode " + op + " does not take one operand");
        // A branch offset is a signed 16-bit value. Targets farther away need GOTO_W or JSR_W.
        if (isBranch(op) && (arg < -32768 || arg > 32767)) throw new IllegalArgumentException("branch too far: " + arg);
        code.u1(op); code.u2(arg);
        return pos;
    }
  }

  /**
   * Append IINC (local, increment) or MULTIANEWARRAY (class, dimensions).
   */
  public int add(int op, int arg1, int arg2)
  {
    int pos = code.count;
    if (op == IINC)
    {
      // A local above 255, or an increment outside a signed byte, needs the wide form with
      // two-byte operands.
      if (arg1 > 255 || arg2 < -128 || arg2 > 127)
      {
        code.u1(WIDE); code.u1(op); code.u2(arg1); code.u2(arg2);
      }
      else
      {
        code.u1(op); code.u1(arg1); code.u1(arg2);
      }
      return pos;
    }
    if (op == MULTIANEWARRAY)
    {
      code.u1(op); code.u2(arg1); code.u1(arg2);
      return pos;
    }
    throw new IllegalArgumentException("opcode " + op + " does not take two operands");
  }

  /**
   * Append TABLESWITCH or LOOKUPSWITCH and the zero bytes that align its
   * operands to a multiple of 4; return the offset of the opcode.  The
   * caller then writes the operands to code.
   */
  public int addPad(int op)
  {
    if (op != TABLESWITCH && op != LOOKUPSWITCH)
      throw new IllegalArgumentException("only switches are padded");
    int pos = code.u1(op);
    while (code.count % 4 != 0) code.u1(0);
    return pos;
  }

  /**
   * Current length of the code: the offset of the next instruction.
   */
  public int size()
  {
    return code.count;
  }

////////////////////////////////////////////////////////////////
// Analysis
////////////////////////////////////////////////////////////////

  /**
   * Follow every path through the code and return { max_stack,
   * max_locals } for a method with the given descriptor.  Throws
   * IllegalStateException if the stack underflows, paths meet with
   * different stack heights, or control runs off the end.
   */
  public int[] analyze(String methodDesc, boolean isStatic)
  {
    int len = code.count;
    if (len == 0) throw new IllegalStateException("empty code");
    // -1 marks an offset not yet reached. Once set, depthAt holds the stack height that every path
    // must have on entering that offset.
    int[] depthAt = new int[len];
    java.util.Arrays.fill(depthAt, -1);
    int maxStack = 0;
    // Parameters, plus this for instance methods, occupy the first locals even if the code never
    // touches them.
    int maxLocals = Jvm.paramWords(methodDesc) + (isStatic ? 0 : 1);

    ArrayDeque<Integer> work = new ArrayDeque<Integer>();
    depthAt[0] = 0;
    work.add(0);
    while (!work.isEmpty())
    {
      // An offset enters the work list only when it is first reached, so each reachable
      // instruction is visited once and the loop ends.
      int pc = work.poll();
      int depth = depthAt[pc];
      int op = code.readU1(pc);
      boolean wide = false;
      int at = pc;
      if (op == WIDE)
      {
        wide = true;
        op = code.readU1(pc+1);
        at = pc+1;
      }

      // locals used
      int local = localIndex(op, at, wide);
      // A long or double local also occupies the next slot. For example, lstore 3 makes max_locals
      // at least 5.
      if (local >= 0) maxLocals = Math.max(maxLocals, local + localWords(op));

      int next = pc + length(pc);
      depth += stackDelta(op, at);
      if (depth < 0) throw new IllegalStateException("stack underflow at " + pc);
      maxStack = Math.max(maxStack, depth);

      // successors
      int[] targets = branchTargets(op, pc);
      for (int i=0; i<targets.length; ++i) flow(depthAt, work, targets[i], op == JSR || op == JSR_W ? depth : depth, pc);
      if (!endsFlow(op))
      {
        if (next >= len) throw new IllegalStateException("code falls off the end at " + pc);
        // The instruction after a JSR is reached when the subroutine returns, and by then its
        // pushed return address is gone, so the depth is one less.
        flow(depthAt, work, next, op == JSR || op == JSR_W ? depth - 1 : depth, pc);
      }
    }
    return new int[] { maxStack, maxLocals };
  }

  private void flow(int[] depthAt, ArrayDeque<Integer> work, int target, int depth, int from)
  {
    if (target < 0 || target >= depthAt.length)
      throw new IllegalStateException("branch at " + from + " to " + target + " is outside the code");
    if (depthAt[target] < 0)
    {
      depthAt[target] = depth;
      work.add(target);
    }
    else if (depthAt[target] != depth)
      throw new IllegalStateException("stack height " + depth + " from " + from + " does not match " + depthAt[target] + " at " + target);
  }

  private int localIndex(int op, int at, boolean wide)
  {
    if ((op >= ILOAD && op <= ALOAD) || (op >= ISTORE && op <= ASTORE) || op == RET || op == IINC)
      return wide ? code.readU2(at+1) : code.readU1(at+1);
    // The _n forms come in runs of four per type, so the remainder is n. For example, lload_2 is
    // ILOAD_0 + 6, and 6 % 4 = 2.
    if (op >= ILOAD_0 && op <= ALOAD_3) return (op - ILOAD_0) % 4;
    if (op >= ISTORE_0 && op <= ASTORE_3) return (op - ISTORE_0) % 4;
    return -1;
  }

  private static int localWords(int op)
  {
    if (op == LLOAD || op == DLOAD || op == LSTORE || op == DSTORE) return 2;
    if ((op >= LLOAD_0 && op <= DLOAD_3) || (op >= LSTORE_0 && op <= DSTORE_3)) return 2;
    return 1;
  }

  /**
   * Length in bytes of the instruction at pc.
   */
  private int length(int pc)
  {
    int op = code.readU1(pc);
    // A wide iinc is the prefix, the opcode, a two-byte index and a two-byte increment, 6 bytes in
    // all. Every other wide form is 4 bytes.
    if (op == WIDE) return code.readU1(pc+1) == IINC ? 6 : 4;
    if (op == TABLESWITCH)
    {
      int p = align(pc);
      int low = code.readS4(p+4), high = code.readS4(p+8);
      // After the padding, default, low and high take 12 bytes, then one 4-byte offset per case.
      // For example, at pc 0 with low 1 and high 3: 4 + 12 + 12 - 0 = 28.
      return p + 12 + 4*(high - low + 1) - pc;
    }
    if (op == LOOKUPSWITCH)
    {
      int p = align(pc);
      int n = code.readS4(p+4);
      // After the padding, default and npairs take 8 bytes, then each match/offset pair takes 8.
      return p + 8 + 8*n - pc;
    }
    return 1 + operandSize(op);
  }

  private static int align(int pc)
  {
    // Operands start at the first multiple of 4 after the opcode, matching the padding that addPad
    // wrote. This holds because the method's code starts at offset 0.
    int p = pc + 1;
    while (p % 4 != 0) p++;
    return p;
  }

  private int[] branchTargets(int op, int pc)
  {
    if (isBranch(op)) return new int[] { pc + code.readS2(pc+1) };
    if (op == GOTO_W || op == JSR_W) return new int[] { pc + code.readS4(pc+1) };
    if (op == TABLESWITCH)
    {
      int p = align(pc);
      int low = code.readS4(p+4), high = code.readS4(p+8);
      // Slot 0 holds the default target, followed by one slot per case from low to high.
      int[] t = new int[high - low + 2];
      t[0] = pc + code.readS4(p);
      for (int i=0; i<=high-low; ++i) t[i+1] = pc + code.readS4(p + 12 + 4*i);
      return t;
    }
    if (op == LOOKUPSWITCH)
    {
      int p = align(pc);
      int n = code.readS4(p+4);
      int[] t = new int[n + 1];
      t[0] = pc + code.readS4(p);
      // Each pair is the match, then the offset, so the +4 skips the match.
      for (int i=0; i<n; ++i) t[i+1] = pc + code.readS4(p + 8 + 8*i + 4);
      return t;
    }
    return NO_TARGETS;
  }

  private static boolean endsFlow(int op)
  {
    // Switches end flow because all their successors, the default included, come from
    // branchTargets.
    return op == GOTO || op == GOTO_W || op == RET || op == ATHROW ||
           op == TABLESWITCH || op == LOOKUPSWITCH || (op >= IRETURN && op <= RETURN);
  }

  private static boolean isBranch(int op)
  {
    return (op >= IFEQ && op <= JSR) || op == IFNULL || op == IFNONNULL;
  }

  /**
   * Change in stack words made by the instruction.
   */
  private int stackDelta(int op, int at)
  {
    switch (op)
    {
      case GETSTATIC:  return Jvm.words(cp.getDescriptor(code.readU2(at+1)));
      case PUTSTATIC:  return -Jvm.words(cp.getDescriptor(code.readU2(at+1)));
      case GETFIELD:   return Jvm.words(cp.getDescriptor(code.readU2(at+1))) - 1;
      case PUTFIELD:   return -Jvm.words(cp.getDescriptor(code.readU2(at+1))) - 1;
      case INVOKEVIRTUAL:
      case INVOKESPECIAL:
      case INVOKEINTERFACE:
      {
        String d = cp.getDescriptor(code.readU2(at+1));
        return Jvm.returnWords(d) - Jvm.paramWords(d) - 1;
      }
      case INVOKESTATIC:
      {
        String d = cp.getDescriptor(code.readU2(at+1));
        return Jvm.returnWords(d) - Jvm.paramWords(d);
      }
      // Pops one count per dimension and pushes the array. The dimension count is the byte after
      // the two-byte class index.
      case MULTIANEWARRAY: return 1 - code.readU1(at+3);
      case INVOKEDYNAMIC: throw new IllegalStateException("invokedynamic is not supported");
      default:
        int d = DELTA[op];
        // X marks opcodes with no fixed delta. Reaching the default with one is an error rather
        // than a silent zero.
        if (d == X) throw new IllegalStateException("unknown opcode " + op);
        return d;
    }
  }

  /**
   * Bytes of operands after the opcode (switches and wide excluded).
   */
  private static int operandSize(int op)
  {
    switch (op)
    {
      case BIPUSH: case LDC: case NEWARRAY: case RET:
      case ILOAD: case LLOAD: case FLOAD: case DLOAD: case ALOAD:
      case ISTORE: case LSTORE: case FSTORE: case DSTORE: case ASTORE:
        return 1;
      case SIPUSH: case LDC_W: case LDC2_W: case IINC:
      case GETSTATIC: case PUTSTATIC: case GETFIELD: case PUTFIELD:
      case INVOKEVIRTUAL: case INVOKESPECIAL: case INVOKESTATIC:
      case NEW: case ANEWARRAY: case CHECKCAST: case INSTANCEOF:
        return 2;
      case MULTIANEWARRAY:
        return 3;
      case INVOKEINTERFACE: case INVOKEDYNAMIC: case GOTO_W: case JSR_W:
        return 4;
      default:
        return isBranch(op) ? 2 : 0;
    }
  }

  private static void checkOp(int op)
  {
    // add cannot write the layouts of these opcodes. Wide forms are chosen by add itself, and
    // switches come from addPad.
    if (op < 0 || op > JSR_W || op == WIDE || op == TABLESWITCH || op == LOOKUPSWITCH)
    {
      if (op == TABLESWITCH || op == LOOKUPSWITCH) throw new IllegalArgumentException("use addPad for switches");
      throw new IllegalArgumentException("bad opcode " + op);
    }
  }

////////////////////////////////////////////////////////////////
// Stack deltas of the simple opcodes (X: handled in stackDelta)
////////////////////////////////////////////////////////////////

  private static final int X = Integer.MIN_VALUE;
  private static final int[] NO_TARGETS = new int[0];
  /**
   * Indexed by opcode, so the order must follow the opcode numbers exactly. The length check below
   * catches a missing or extra entry, but not a misplaced one.
   */
  private static final int[] DELTA =
  {
    0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2,           // nop .. lconst_1
    1, 1, 1, 2, 2, 1, 1, 1, 1, 2,              // fconst_0 .. ldc2_w
    1, 2, 1, 2, 1,                             // iload .. aload
    1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1,        // iload_n lload_n fload_n
    2, 2, 2, 2, 1, 1, 1, 1,                    // dload_n aload_n
    -1, 0, -1, 0, -1, -1, -1, -1,              // iaload .. saload
    -1, -2, -1, -2, -1,                        // istore .. astore
    -1, -1, -1, -1, -2, -2, -2, -2, -1, -1, -1, -1, // istore_n lstore_n fstore_n
    -2, -2, -2, -2, -1, -1, -1, -1,            // dstore_n astore_n
    -3, -4, -3, -4, -3, -3, -3, -3,            // iastore .. sastore
    -1, -2, 1, 1, 1, 2, 2, 2, 0,               // pop .. swap
    -1, -2, -1, -2, -1, -2, -1, -2, -1, -2, -1, -2, -1, -2, -1, -2, -1, -2, -1, -2, // add sub mul div rem
    0, 0, 0, 0,                                // neg
    -1, -1, -1, -1, -1, -1,                    // shifts
    -1, -2, -1, -2, -1, -2,                    // and or xor
    0,                                         // iinc
    1, 0, 1, -1, -1, 0, 0, 1, 1, -1, 0, -1, 0, 0, 0, // conversions
    -3, -1, -1, -3, -3,                        // compares
    -1, -1, -1, -1, -1, -1,                    // if<cond>
    -2, -2, -2, -2, -2, -2, -2, -2,            // if_icmp<cond> if_acmp<cond>
    0, 1, 0, -1, -1,                           // goto jsr ret tableswitch lookupswitch
    -1, -2, -1, -2, -1, 0,                     // returns
    X, X, X, X, X, X, X, X, X,                 // field and invoke
    1, 0, 0, 0, -1, 0, 0, -1, -1,              // new .. monitorexit
    X, X, -1, -1, 0, 1                         // wide multianewarray ifnull ifnonnull goto_w jsr_w
  };

  static
  {
    if (DELTA.length != JSR_W + 1) throw new IllegalStateException("DELTA has " + DELTA.length + " entries");
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public final Assembler asm;
  public final ConstantPool cp;
  public final Buffer code;
}
