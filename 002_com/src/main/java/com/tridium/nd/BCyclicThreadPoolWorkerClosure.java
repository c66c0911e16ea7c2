/*
 * Holds a fixed reference to one BCyclicThreadPoolWorker and adds no behavior.
 */
package com.tridium.nd;

final class BCyclicThreadPoolWorkerClosure
{
  final BCyclicThreadPoolWorker outer;

  BCyclicThreadPoolWorkerClosure(BCyclicThreadPoolWorker outer)
  {
    this.outer = outer;
  }
}
