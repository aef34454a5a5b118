// Stand-in for the blang library, which no registry reached here serves.
package blang.core;

public class RealConstant implements RealVar {
  private final double value;

  public RealConstant(final double value) {
    this.value = value;
  }

  @Override
  public double doubleValue() {
    return value;
  }
}
