package bitstream.compiler

/** One net of the module: width x depth bits; a signed net is declared as its _p and _m halves. */
case class Net(isSigned: Boolean, isReg: Boolean, width: Int, depth: Int)

/** The accumulating netlist of a module. The caller fills inputs and outputs with the module's
 * ports; the handlers register every other net with addWire.
 */
class Netlist {
  var inputs: Map[String, Net] = Map.empty
  var outputs: Map[String, Net] = Map.empty
  var wires: Map[String, Net] = Map.empty

  /** Registers a wire of size (width, depth). Every net is declared once: a name that is already
   * an input, an output or a wire keeps its first declaration.
   */
  def addWire(name: String, size: (Int, Int), isSigned: Boolean, isReg: Boolean): Unit = {
    if (!inputs.contains(name) && !outputs.contains(name) && !wires.contains(name)) {
      wires += (name -> Net(isSigned, isReg, size._1, size._2))
    }
  }
}
