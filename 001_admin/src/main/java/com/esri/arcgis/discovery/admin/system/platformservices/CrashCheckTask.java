/*
 * Periodic timer check that counts the shared latch down once its owner's isRunning() reports
 * true; exceptions are caught and logged, so the Timer thread is not terminated by one failing
 * check.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

class CrashCheckTask extends TimerTask {
   final CountDownLatch crashSignal;
   final RabbitMQ owner;


   CrashCheckTask(RabbitMQ owner, CountDownLatch crashSignal) {
      this.owner = owner;
      this.crashSignal = crashSignal;
   }

   @Override
   public void run() {
      try {
         if (owner.isRunning()) {
            crashSignal.countDown();
         }

      } catch (Exception e) {
    	  RabbitMQ.logger.debug(e);
      }

   }
}
