/*
 * Declares the hook a Dagger component implements to fill the injected fields of an
 * MdmAgentService.
 */
package ru.ixdaza.mdm.utils;

public interface MdmAgentService_GeneratedInjector {
  void injectMdmAgentService(MdmAgentService mdmAgentService);
}
