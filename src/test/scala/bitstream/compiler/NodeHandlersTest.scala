/*
 * Exercises the NodeHandlers printers and handlers and checks the Verilog text they return, either
 * by exact match or by substring, plus the nets each call leaves in a Netlist. Most tests build a
 * fresh Netlist, so the assertions on nl.wires show which names a handler registers and with what
 * shape. A name that is already a port or wire keeps its first declaration. Operands that are
 * numeric literals are passed straight into the text and never become nets.
 */
package bitstream.compiler

import bitstream.compiler.NodeHandlers._
import org.junit.Assert._
import org.junit.Test

class NodeHandlersTest {
  /**
   * Keeps only the generated text from create's pair; tests that need the nets read them back from
   * the Netlist afterwards.
   */
  private def run(h: NodeHandler, inputs: List[String], output: String, sizes: List[(Int, Int)], nl: Netlist): String =
    h.create(inputs, output, sizes, nl)._2

  /**
   * Checks presence only, not order or count; on failure the message includes the whole generated
   * text.
   */
  private def has(text: String, parts: String*): Unit =
    parts.foreach(p => assertTrue(s"missing <$p> in:\n$text", text.contains(p)))

  private def signed(width: Int, depth: Int) = Net(isSigned = true, isReg = false, width, depth)

  @Test def topLevelDeclaresPortsParametersAndEachNetOnce(): Unit = {
    val nl = new Netlist()
    // A width of -1 stands for the BIT_WIDTH parameter: y prints as "input [(BIT_WIDTH*2)-1:0]
    // y_p, y_m;".
    nl.inputs = Map("x" -> Net(isSigned = false, isReg = false, 1, 1), "y" -> signed(-1, 2))
    nl.outputs = Map("z" -> Net(isSigned = false, isReg = false, 1, 1), "r" -> Net(isSigned = true, isReg = true, 2, 1))
    nl.addWire("w", (3, 2), isSigned = false, isReg = false)
    nl.addWire("t", (1, 1), isSigned = true, isReg = true)
    // x is already an input, and w is already a wire, so both calls leave the netlist unchanged
    // and w stays the unsigned (3,2) net.
    nl.addWire("x", (4, 4), isSigned = false, isReg = false)
    nl.addWire("w", (1, 1), isSigned = true, isReg = true)

    val top = printTopLevel("top", nl, "16", "4")
    has(top, "module top(CLK, nRST, x, y_p, y_m, z, r_p, r_m);\n", "parameter BIT_WIDTH = 16;\nparameter INT_WIDTH = 4;\n")
    // Exact order after the clock line: inputs, then outputs, then the reg t before the wire w,
    // even though w was added first. 1x1 nets get no range, and signed nets are split into _p and
    // _m halves.
    assertEquals(List("input x;", "input [(BIT_WIDTH*2)-1:0] y_p, y_m;", "output z;", "output reg [(2*1)-1:0] r_p, r_m;",
      "reg t_p, t_m;", "wire [(3*2)-1:0] w;"), top.split("input CLK, nRST;\n")(1).split("\n").toList)

    // Empty width strings drop both width parameters, while WINDOW_LEN is still printed.
    val noWidth = printTopLevel("top", nl, "", "")
    assertFalse(noWidth.contains("parameter BIT_WIDTH"))
    assertFalse(noWidth.contains("parameter INT_WIDTH"))
    has(noWidth, "parameter WINDOW_LEN = 100000;")
  }

  /**
   * A two-entry Map keeps insertion order, which is why N must come before M in the exact match.
   */
  @Test def userParamsOneLineEachBetweenMarkers(): Unit = {
    assertEquals(s"\n$stdComment\n// BEGIN User-defined module parameters\nparameter N = 4;\nparameter M = N*2;\n" +
      "// END User-defined module parameters\n\n", printUserParams(Map("N" -> "4", "M" -> "N*2")))
  }

  @Test def inputSwitchAndFeedback(): Unit = {
    has(printInputSwitch(), "reg [TICK_COUNTER_SIZE-1:0] tick_counter, next_tick_counter;\nwire switch_inputs;",
      "assign switch_inputs = (tick_counter >= WINDOW_LEN) ? 1'b1 : 1'b0;")
    val nl = new Netlist()
    // The feedback mux takes x0 until switch_inputs rises, which happens once tick_counter reaches
    // WINDOW_LEN, and takes xd after that. x is registered as a signed (2,1) wire.
    val (_, fb) = addFeedback("fb", "x0", "xd", "x", (2, 1), nl)
    has(fb, "assign x_p = switch_inputs ? xd_p : x0_p;\nassign x_m = switch_inputs ? xd_m : x0_m;")
    assertEquals(signed(2, 1), nl.wires("x"))
  }

  @Test def moduleInstanceNamesParametersAndConnectsPortsByPosition(): Unit = {
    val nl = new Netlist()
    // Each parameter name becomes the port after its last underscore, so my_BIT_WIDTH binds
    // .WIDTH. Ports follow CLK, nRST in list order. The output w takes the last size, (3,1), and
    // is registered unsigned.
    val (_, inst) = addModuleInstance("conv0", "conv", List("conv_DEPTH", "my_BIT_WIDTH"), List("u", "v"), "w",
      List((1, 1), (2, 1), (3, 1)), nl)
    has(inst, "// BEGIN conv0\nconv #(\n        .DEPTH(conv_DEPTH),\n        .WIDTH(my_BIT_WIDTH)\n    ) conv0 (\n" +
      "        CLK, nRST,\n        u,\n        v,\n        w\n    );\n// END conv0")
    assertEquals(Net(isSigned = false, isReg = false, 3, 1), nl.wires("w"))
  }

  @Test def stochasticAssignAddAndSub(): Unit = {
    val nl = new Netlist()
    nl.inputs = Map("a" -> signed(2, 1), "b" -> signed(2, 1))
    val sub = run(new SSubHandler, List("a", "b"), "d", List((2, 1), (2, 1), (2, 1)), nl)
    // a-b is built from the halves: a_p+b_m and a_m+b_p are summed separately, then subtracted
    // both ways to give d_p and d_m.
    has(sub, ".A(a_p),\n        .B(b_m),\n        .Y(sub0_addPM)", ".A(a_m),\n        .B(b_p),\n        .Y(sub0_addMP)",
      ".A(sub0_addPM),\n        .B(sub0_addMP),\n        .Y(d_p)", ".A(sub0_addMP),\n        .B(sub0_addPM),\n        .Y(d_m)")
    val add = run(new SAddHandler, List("a", "b"), "s", List((2, 1), (2, 1), (2, 1)), nl)
    has(add, ".A(a_p),\n        .B(b_p),\n        .Y(add0_addPP)", ".A(a_m),\n        .B(b_m),\n        .Y(add0_addMM)")
    has(run(new SAssignHandler, List("d"), "e", List((2, 1), (2, 1)), nl), "assign e_p = d_p;\nassign e_m = d_m;")
    // the input ports a and b are not declared again as wires
    assertEquals(Set("sub0_addPM", "sub0_addMP", "d", "add0_addPP", "add0_addMM", "s", "e"), nl.wires.keySet)
    assertEquals(signed(2, 1), nl.wires("d"))
  }

  @Test def matrixMultiplyShape(): Unit = {
    val nl = new Netlist()
    // Sizes (2,3) and (3,4) set NUM_ROWS 2, NUM_MID 3 and NUM_COLS 4, and C is registered as a
    // signed (2,4) net.
    val mm = run(new SMatrixMultiplyHandler, List("A", "B"), "C", List((2, 3), (3, 4)), nl)
    has(mm, ".NUM_ROWS(2),\n        .NUM_MID(3),\n        .NUM_COLS(4)", ".Y(C_p)", ".Y(C_m)")
    // C_p - C_m = (PP-PM) + (MM-MP): the positive part of each difference cancels the other's negative part
    val sub = (a: String, b: String, y: String) => s".A(mmult0_sub$a),\n        .B(mmult0_sub$b),\n        .Y(mmult0_sub$y)"
    // Each helper call gives the A, B and Y suffixes of one mmult0_sub instance.
    has(mm, sub("PPPM", "MPMM", "PP"), sub("PMPP", "MMMP", "MP"), sub("MMMP", "PMPP", "PM"), sub("MPMM", "PPPM", "MM"))
    assertEquals(signed(2, 4), nl.wires("C"))
  }

  @Test def divisionReplicatesTheScalarOperand(): Unit = {
    // Runs one division in its own Netlist, checks both markers plus the given fragments, and
    // returns the net registered for q.
    def div(num: (Int, Int), den: (Int, Int), parts: String*): Net = {
      val nl = new Netlist()
      has(run(new SDivHandler, List("u", "v"), "q", List(num, den), nl), "// BEGIN div0\n" +: "// END div0\n" +: parts: _*)
      nl.wires("q")
    }
    assertEquals(signed(1, 1), div((1, 1), (1, 1), ".NUM_ROWS(1),\n        .NUM_COLS(1)", ".A(u_p),\n        .B(v_p),", ".A(u_m),\n        .B(v_p),"))
    // A scalar numerator against a 2x3 denominator is repeated 2*3 = 6 times as {6{u_p}}, and q
    // takes the denominator's 2x3 shape.
    assertEquals(signed(2, 3), div((1, 1), (2, 3), ".NUM_ROWS(2),\n        .NUM_COLS(3)", ".A({6{u_p}}),\n        .B(v_p),", ".A({6{u_m}}),\n        .B(v_p),"))
    // The scalar denominator is the one replicated here, 4 times for the 4x1 numerator.
    assertEquals(signed(4, 1), div((4, 1), (1, 1), ".NUM_ROWS(4),\n        .NUM_COLS(1)", ".A(u_p),\n        .B({4{v_p}}),", ".A(u_m),\n        .B({4{v_p}}),"))
    // With equal shapes neither operand is replicated.
    assertEquals(signed(2, 2), div((2, 2), (2, 2), ".NUM_ROWS(2),\n        .NUM_COLS(2)", ".A(u_p),\n        .B(v_p),", ".A(u_m),\n        .B(v_p),"))

    val nl = new Netlist()
    // The literal 4 becomes the GAIN parameter and gets no net, while u, which is not a port here,
    // is registered as a wire.
    has(run(new SFixedGainDivHandler, List("u", "4"), "q", List((2, 1), (1, 1)), nl),
      ".GAIN(4),\n        .NUM_ROWS(2),\n        .NUM_COLS(1)", ".A    (u_p),\n        .Y    (q_p)", ".A    (u_m),\n        .Y    (q_m)")
    assertEquals(Set("u", "q"), nl.wires.keySet)
    assertEquals(signed(2, 1), nl.wires("q"))
  }

  @Test def l2NormAndSquareRootGiveAScalar(): Unit = {
    val nl = new Netlist()
    // VEC_LEN is the element count whatever the orientation: 1x5 gives 5 and 3x1 gives 3. The
    // negative half of the norm is tied to 0.
    has(run(new SL2NormHandler, List("v"), "n", List((1, 5), (1, 1)), nl), ".VEC_LEN(5)", ".y    (n_p)", "assign n_m = 1'b0;")
    has(run(new SL2NormHandler, List("c"), "k", List((3, 1), (1, 1)), nl), ".VEC_LEN(3)")
    // The square root reads both halves of c but drives only r_p.
    has(run(new SSqrtHandler, List("c"), "r", List((3, 1), (1, 1)), nl), ".up   (c_p),\n        .un   (c_m),\n        .y    (r_p)", "assign r_m = 1'b0;")
    assertEquals(signed(1, 1), nl.wires("n"))
    assertEquals(signed(1, 1), nl.wires("r"))
  }

  @Test def transposeMapsIndicesAndKeepsItsOutputAReg(): Unit = {
    val nl = new Netlist()
    val t = new TransposeHandler
    // The loop variables are declared only by the first call on this handler object, which is why
    // the second output has no "integer".
    val first = run(t, List("A"), "At", List((2, 3), (3, 2)), nl)
    val second = run(t, List("B"), "Bt", List((1, 2), (2, 1)), nl)
    // Feeding At into an assign does not turn its reg declaration into a wire, as the checks on
    // top show.
    run(new SAssignHandler, List("At"), "C", List((3, 2), (3, 2)), nl)
    has(first, "integer i, j;", "At_p[(j*2) + i] <= A_p[(i*3) + j];", "At_m[(j*2) + i] <= A_m[(i*3) + j];")
    assertFalse(second.contains("integer"))
    val top = printTopLevel("m", nl, "", "")
    has(top, "reg [(3*2)-1:0] At_p, At_m;\n")
    assertFalse(top.contains("wire [(3*2)-1:0] At_p"))
  }

  @Test def decorrelatorOfANonSquareInput(): Unit = {
    val d = run(new SDecorrelatorHandler, List("x"), "xd", List((2, 1), (2, 1)), new Netlist())
    // Splitting with limit -1 into 3 pieces means the NUM_ROWS/NUM_COLS pair for the 2x1 input
    // appears exactly twice.
    assertEquals(3, d.split("\\.NUM_ROWS\\(2\\),\n        \\.NUM_COLS\\(1\\)", -1).length)
  }

  @Test def deterministicAssignAddSubMult(): Unit = {
    val nl = new Netlist()
    has(run(new DAssignHandler, List("a"), "b", List((8, 1), (8, 1)), nl), "assign b = a;")
    has(run(new DAddHandler, List("a", "b"), "c", List((8, 1), (8, 1)), nl),
      "determ_add #(\n        .BIT_WIDTH(BIT_WIDTH),\n        .INT_WIDTH(INT_WIDTH)\n    ) d_add0 (\n        .a(a),\n        .b(b),\n        .y(c)")
    has(run(new DSubHandler, List("a", "b"), "d", List((8, 1), (8, 1)), nl), "determ_sub #(", ") d_sub0 (\n        .a(a),\n        .b(b),\n        .y(d)")
    has(run(new DMultHandler, List("a", "b"), "e", List((8, 1), (8, 1)), nl), "determ_mult d_mult0 (\n        .a(a),\n        .b(b),\n        .y(e)")
    val unsigned = (w: Int) => Net(isSigned = false, isReg = false, w, 1)
    // Deterministic nets are unsigned. The add and sub outputs get width -1, the mult output gets
    // width 1 despite its (8,1) size, and a and b keep the (8,1) size they were first registered
    // with.
    assertEquals(Map("a" -> unsigned(8), "b" -> unsigned(8), "c" -> unsigned(-1), "d" -> unsigned(-1), "e" -> unsigned(1)), nl.wires)
  }

  @Test def fixedPointLiteralsGetNoWireAndMarkersNameTheInstance(): Unit = {
    List(new DAddFxpHandler -> "d_add_fxp0", new DSubAFxpHandler -> "d_suba_fxp0", new DSubBFxpHandler -> "d_subb_fxp0",
      new DMultFxpHandler -> "d_mult_fxp0", new FxpAddHandler -> "f_add0", new FxpSubHandler -> "f_sub0",
      new FxpMultHandler -> "f_mult0").foreach { case (h, name) =>
      val nl = new Netlist()
      // The literal 16'd5 passes straight into port b, so only x and y are registered.
      has(run(h, List("x", "16'd5"), "y", List((-1, 1), (-1, 1)), nl),
        s"// BEGIN $name\n", s") $name (\n        .a(x),\n        .b(16'd5),\n        .y(y)", s"// END $name\n")
      assertEquals(Set("x", "y"), nl.wires.keySet)
    }
    val nl = new Netlist()
    // Literal detection is done per operand: -0.25 in the first position gets no net, while k
    // does.
    run(new FxpMultHandler, List("-0.25", "k"), "z", List((-1, 1), (-1, -1)), nl)
    run(new DAddFxpHandler, List("b", "d"), "o", List((-1, 1), (-1, 1)), nl)
    assertEquals(Set("z", "b", "d", "o"), nl.wires.keySet)
  }

  @Test def sigmaDeltaModulatorGivesAScalar(): Unit = {
    val nl = new Netlist()
    // The modulator output s is registered as an unsigned 1x1 bit stream.
    has(run(new SDMHandler, List("x"), "s", List((-1, 1), (1, 1)), nl), "sdm #(", ") sdm0 (", ".x(x),\n        .y(s)")
    assertEquals(Net(isSigned = false, isReg = false, 1, 1), nl.wires("s"))
  }

  @Test def delayBuffersOnePerBuffer(): Unit = {
    val nl = new Netlist()
    val db = new DelayBufferHandler
    db.addPush("buf0", "x", (1, 1), nl)
    // setDelay may come between pushes and pops; each buffer is matched by name. It pairs its own
    // push input with its pop output and takes the delay at the same list index.
    db.setDelay(List("buf0", "buf1"), List("3", "5"))
    db.addPush("buf1", "u", (1, 1), nl)
    db.addPop("buf1", "v", (1, 1), nl)
    db.addPop("buf0", "y", (1, 1), nl)
    assertEquals(Set("buf0", "buf1"), db.getBufferNames.toSet)
    val blocks = db.createAll().split("// BEGIN").filter(_.contains("delay_buffer #("))
    assertEquals(2, blocks.length)
    assertTrue(blocks.exists(b => b.contains(".DELAY(3)") && b.contains(".x(x),\n        .y(y)")))
    assertTrue(blocks.exists(b => b.contains(".DELAY(5)") && b.contains(".x(u),\n        .y(v)")))
    assertEquals(Set("x", "y", "u", "v"), nl.wires.keySet)
  }
}
