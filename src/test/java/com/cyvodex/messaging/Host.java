package com.cyvodex.messaging;

import com.cyvodex.enslib.pex.InboundAdapter;
import com.cyvodex.jdbc.IRISObject;
import java.util.ArrayList;
import java.util.List;

/** Drives an inbound adapter as the host does and gives back what reached ProcessInput. */
class Host {
  static List<Object> onTask(InboundAdapter in, IRISObject handle) throws Exception {
    List<Object> received = new ArrayList<>();
    in.irisHandle = handle;
    in.BusinessHost = received::add;
    in.OnInit();
    in.OnTask();
    in.OnTearDown();
    return received;
  }
}
