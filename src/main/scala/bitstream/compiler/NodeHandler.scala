package bitstream.compiler

/** Handles the Verilog code generation for a netlist tree node.
 *
 */
trait NodeHandler {

  /** Keeps track of how many of a given component is in the tree.
   * Used for naming of a port instance.
   */
  var id: Int

  /** Creates an instance of the component represented by the node, along with all necessary wires
   * and registers.
   *
   * @param inputs list of the names of the input wire/port/reg to the node
   * @param output name of the output wire/reg
   * @param sizes list of each input's rows and columns, with the output's row and column last
   * @param netList reference to the object that represents the accumulating netlist of the tree
   * @return updated netlist and string containing the instantiation Verilog of this node
   */
  def create(inputs: List[String], output: String, sizes: List[(Int, Int)], netList: Netlist): (Netlist, String)
}
