// Stand-in for the blang library, which no registry reached here serves.
package blang.core;

import java.util.Collection;

public interface Model extends ModelComponent {
  Collection<ModelComponent> components();
}
