/*
 * Declares the method through which an AgentInitializer instance receives its injected
 * dependencies.
 */
package ru.ixdaza.mdm.receiver;

public interface AgentInitializer_GeneratedInjector {
  void injectAgentInitializer(AgentInitializer agentInitializer);
}
