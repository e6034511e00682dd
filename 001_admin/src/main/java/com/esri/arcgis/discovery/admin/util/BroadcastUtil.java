/*
 * Sends one admin operation to many server machines without waiting for results. The static
 * initializer fills the three-entry urlParts table and, in the same final step, creates a cached
 * thread pool. broadcast generates an admin token from the site's config store and stores it in
 * the shared adminTokens map. For each machine it then builds a URL from the machine's admin URL,
 * urlParts[2] and the operation path, replaces urlParts[0] with the machine name, and submits a
 * BroadcastTask for that URL.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Utility class related to broadcast operations.
 * 
 */
public class BroadcastUtil {
  
  /**
   * Slot 0 is the text replaced by each machine name, slot 1 is the key under which the token is
   * stored, and slot 2 is placed between the admin URL and the operation path.
   */
  private static String[] urlParts;
  /**
   * Created in the initializer's final state; a cached pool reuses idle threads and grows on
   * demand, and nothing here shuts it down.
   */
  private static ExecutorService executor;

  static {
    String[] decoded = new String[3];
    String[] target = decoded;
    int index = 0;
    String encoded = "";
    // State -1 writes slot 0, then states 0 and 1 write slots 1 and 2, and state 1 also creates
    // the executor.
    int state = -1;
    decode: while (true) {
      int currentState = state;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int position = 0;
      int limit = length;
      char[] buffer = chars;
      int mode;
      if (length == 1) {
        mode = 0;
      } else {
        mode = 1;
      }
      while (true) {
        if (mode == 0) {
          char[] current = buffer;
          int offset = position;
          while (true) {
            char ch = current[offset];
            int key;
            // Each character is XORed with a key chosen by its position modulo 5.
            switch (position % 5) {
              case 0:
                key = 66;
                break;
              case 1:
                key = 88;
                break;
              case 2:
                key = 55;
                break;
              case 3:
                key = 86;
                break;
              default:
                key = 4;
                break;
            }
            current[offset] = (char) (ch ^ key);
            position++;
            if ((limit = limit) != 0) {
              break;
            }
            current = buffer;
            offset = limit;
          }
          mode = 1;
          continue;
        }
        if ((limit = limit) <= position) {
          String value = new String(buffer).intern();
          int remaining = limit;
          switch (currentState) {
            case 0:
              target[index] = value;
              target = decoded;
              index = 2;
              encoded = "";
              state = 1;
              continue decode;
            case 1:
              target[index] = value;
              urlParts = decoded;
              executor = Executors.newCachedThreadPool();
              break decode;
            default:
              target[index] = value;
              target = decoded;
              index = 1;
              encoded = "";
              state = 0;
              continue decode;
          }
        }
        mode = 0;
      }
    }
  }
  /**
   * One static map shared by every broadcast call; each call overwrites the entry under
   * urlParts[1], and the same map instance is handed to every task.
   */
  private static Map<String, String> adminTokens = new HashMap();

  /**
   * Broadcast requests to server machines. This method is async.
   * @param serverMachines
   * @param operationPath Operation path in the admin endpoint.
   * @throws Exception On internal failure.
   */
  public static void broadcast(ServerMachine[] serverMachines, String operationPath) throws Exception{
    boolean breakFlag = AdminTokenUtil.breakFlag;
    String adminToken = "";
    try{
    	// One token is generated per call and reused for every machine; a failure is rethrown
    	// before any task is submitted.
    	adminToken = AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getConfigStore());
    }
    catch(Exception e){
      throw e;
    }
    adminTokens.put(urlParts[1], adminToken);

    String remoteURL = "";
    for(ServerMachine machine: serverMachines){
      String adminURL = machine.getAdminURL();
      // The empty appends add nothing, so admin URL A and path P give A + urlParts[2] + P; replace
      // then swaps every occurrence of urlParts[0] for the machine name.
      remoteURL = new StringBuilder().append(adminURL).append("").append(urlParts[2]).append("").append(operationPath).toString();
      remoteURL = remoteURL.replace(urlParts[0], machine.getMachineName());
      // submit returns at once and its Future is discarded, so a failing task is never reported to
      // the caller.
      executor.submit(new BroadcastTask(remoteURL, adminTokens));
      // With breakFlag set, only the first machine receives a task.
      if(breakFlag) break;
    }

  }
}
