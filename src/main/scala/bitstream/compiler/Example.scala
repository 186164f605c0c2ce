package bitstream.compiler

import bitstream.compiler.NodeHandlers._

/** Builds y = (a - b) / ||a - b|| for signed 2x1 inputs a and b, and prints the module. */
object Example {
  def main(args: Array[String]): Unit = {
    val netList = new Netlist()
    netList.inputs = Map("a" -> Net(isSigned = true, isReg = false, 2, 1), "b" -> Net(isSigned = true, isReg = false, 2, 1))
    netList.outputs = Map("y" -> Net(isSigned = true, isReg = false, 2, 1))

    val (_, sub) = new SSubHandler().create(List("a", "b"), "d", List((2, 1), (2, 1), (2, 1)), netList)
    val (_, norm) = new SL2NormHandler().create(List("d"), "n", List((2, 1), (1, 1)), netList)
    val (_, div) = new SDivHandler().create(List("d", "n"), "y", List((2, 1), (1, 1)), netList)

    print(printTopLevel("example", netList, "", "") + sub + norm + div + "\nendmodule\n")
  }
}
