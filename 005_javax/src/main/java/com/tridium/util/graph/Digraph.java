/*
 * Maps each caller object to a private Vertex wrapper that holds a set of successor wrappers, and
 * edges are added by looking up or creating those wrappers through getVertex. topologicalSort and
 * isCyclic both run the same three-color depth-first search over that map. Reaching a gray kid
 * means the edge closes a cycle, which raises CyclicGraphException naming the parent and child
 * objects. Vertex equality and hashing depend only on the wrapped object, so the map keys and the
 * kid sets agree on identity.
 */
package com.tridium.util.graph;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Digraph is a Directed Graph.
 */
public class Digraph
{

  public boolean hasVertex(final Object vertex) {
    return graph.get(vertex) != null;
  }

  /**
   * Add an isolated vertex
   */
  public void addVertex(final Object vertex) {
    try {
      // A null target makes addEdge only create the wrapper, and its null-source exception is
      // rethrown with a vertex-specific message.
      addEdge(vertex, null);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("vertex cannot be null.");
    }
  }

  /**
   * Add directed edge from fromVertex to toVertex
   *
   * @param toVertex May be null
   */
  public void addEdge(final Object fromVertex, final Object toVertex) {
    if (fromVertex == null) {
      throw new IllegalArgumentException("fromVertex cannot be null.");
    }

    final Vertex fromVrtx = getVertex(fromVertex);

    // With a null target only the source wrapper is ensured; repeating an edge adds nothing
    // because kids is a HashSet compared by the wrapped object.
    if (toVertex != null) {
      final Vertex toVrtx = getVertex(toVertex);
      fromVrtx.kids.add(toVrtx);
    }
  }

  public void removeEdge(final Object fromVertex, final Object toVertex) {
    if (fromVertex == null) {
      throw new IllegalArgumentException("fromVertex cannot be null.");
    }

    final Vertex vertex = (Vertex) graph.get(fromVertex);

    if (vertex == null) {
      return;
    }

    // A null target removes the vertex itself, including stripping it from every other kid set so
    // no removed wrapper stays reachable.
    if (toVertex == null) {
      vertex.kids.clear();
      graph.remove(fromVertex);

      for (Iterator iter = graph.values().iterator(); iter.hasNext();) {
        ((Vertex) iter.next()).kids.remove(vertex);
      }

      return;
    }

    // kids holds Vertex wrappers, so look up the wrapper for toVertex
    vertex.kids.remove(graph.get(toVertex));
  }

  /**
   * Remove vertex.
   */
  public void removeVertex(final Object vertex) {
    try {
      removeEdge(vertex, null);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("vertex cannot be null.");
    }
  }

  public Object[] getNeighbors(final Object fromVertex) {
    if (fromVertex == null) {
      throw new IllegalArgumentException("fromVertex cannot be null.");
    }

    final Vertex fromVrtx = (Vertex) graph.get(fromVertex);

    // Unlike removeEdge, which silently returns, an unknown vertex here is an error.
    if (fromVrtx == null) {
      throw new IllegalArgumentException("fromVertex is not in the graph.");
    }

    int i = 0;
    Iterator iter = fromVrtx.kids.iterator();
    // Element order follows HashSet iteration, not the order the edges were added.
    Object[] sucs = new Object[fromVrtx.kids.size()];

    while (iter.hasNext()) {
      sucs[i++] = ((Vertex) iter.next()).obj;
    }

    return sucs;
  }

  /**
   * Topologically sort the vertices using a depth first search.
   */
  public Object[] topologicalSort() {
    final LinkedList list = new LinkedList();

    DepthFirstSearch st =
      new DepthFirstSearch() {
        protected final void visit(final Vertex v) {
          super.visit(v);
          // All kids finish before this line runs, so prepending gives reverse finishing order;
          // with edges a->b and b->c, the vertices finish as c, b, a and the result is [a, b, c].
          list.addFirst(v.obj);
        }
      };

    st.search();

    return list.toArray(new Object[list.size()]);
  }

  /**
   * Is the Graph cyclic?
   */
  public boolean isCyclic() {
    try {
      (new DepthFirstSearch()).search();
      return false;
    } catch (CyclicGraphException e) {
      return true;
    }
  }

  /**
   * Get-or-create keeps exactly one wrapper per key, so every edge to an object shares the same
   * Vertex and its color.
   */
  private final Vertex getVertex(final Object obj) {
    Vertex ret = (Vertex) graph.get(obj);

    if (ret == null) {
      ret = new Vertex(obj);
      graph.put(obj, ret);
    }

    return ret;
  }

  public String toString() {
    final StringBuffer buf = new StringBuffer();

    for (Iterator iter = graph.values().iterator(); iter.hasNext();) {
      final Vertex v = (Vertex) iter.next();
      buf.append(v.obj).append(": ").append(v.kids).append("\n");
    }

    return buf.toString();
  }

  /**
   * A Vertex.
   */
  private static class Vertex
  {
    private Object obj;
    private int color;
    private HashSet kids;

    /**
     * Color and kids are left out, so repainting during a search never changes a vertex's place in
     * a HashSet.
     */
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }

      if (obj == null) {
        return false;
      }

      if (getClass() != obj.getClass()) {
        return false;
      }

      final Vertex other = (Vertex) obj;

      if (this.obj == null) {
        if (other.obj != null) {
          return false;
        }
      } else {
        if (!this.obj.equals(other.obj)) {
          return false;
        }
      }

      return true;
    }

    public int hashCode() {
      final int PRIME = 31;
      int result = 1;
      result = PRIME * result + ((this.obj == null) ? 0 : this.obj.hashCode());

      return result;
    }

    public String toString() {
      return this.obj.toString();
    }

    public Vertex(Object obj) {
      this.color = WHITE;
      this.kids = new HashSet();
      this.obj = obj;
    }
  }

  /**
   * Depth first search over the vertices of the graph.
   */
  private class DepthFirstSearch
  {

    private final void search() {
      // Initialize all vertices as white
      for (Iterator iter = graph.values().iterator(); iter.hasNext();) {
        Vertex v = (Vertex) iter.next();
        // Colors live on the shared vertices, so they must be reset for a second search, such as
        // isCyclic after topologicalSort.
        v.color = WHITE;
      }

      // Visit the vertices
      for (Iterator iter = graph.values().iterator(); iter.hasNext();) {
        Vertex v = (Vertex) iter.next();

        switch (v.color) {
        case WHITE:
          visit(v);
          break;
        case GRAY:
          throw new IllegalStateException();
        case BLACK:
          continue;
        }
      }
    }

    /**
     * Protected so topologicalSort can add its post-order step after the kids finish.
     */
    protected void visit(final Vertex vertex) {
      // Mark vertex as gray -- visited, still being worked on
      vertex.color = GRAY;

      // recursively visit each of vertex's kids
      for (Iterator iter = vertex.kids.iterator(); iter.hasNext();) {
        Vertex kid = (Vertex) iter.next();

        switch (kid.color) {
        case WHITE:
          visit(kid);
          break;
        // A gray kid is still on the current recursion path; with a->b->a, visiting b finds a gray
        // and throws with parent b, child a.
        case GRAY:
          throw new CyclicGraphException(vertex.toString() + " has cyclic dependency on "
            + kid.toString(), vertex.obj, kid.obj);
        case BLACK:
          continue;
        }
      }

      // finished visiting vertex's kids
      vertex.color = BLACK;
    }
  }

  private static final int WHITE = 0;
  private static final int GRAY = 1;
  private static final int BLACK = 2;
  private Map graph;

  public Digraph() {
    this.graph = new HashMap();
  }
}
