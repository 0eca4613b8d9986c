/*
 * STAND-IN for an MFP, a device that these sources only talk to: an SNMP agent on
 * a loopback address, port 161, answering GETs with the values of a counter file
 * that it reads again at each request (edit the file = make copies). Stopped, the
 * device is offline.
 */
package se.zalrodex.stub;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * MFP stand-in: java se.zalrodex.stub.MfpAgent ADDRESS COUNTER_FILE
 */
public class MfpAgent {

    public static void main(String[] args) throws IOException, InterruptedException {
        start(args[0], args[1]);
        // Serve until the process is stopped.
        Thread.currentThread().join();
    }

    /**
     * Answers SNMP GETs on sAddress, port 161, with the values of sCounterFile
     * (OID=value lines); close() the result to take the device off line.
     */
    public static Snmp start(String sAddress, String sCounterFile) throws IOException {
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(sAddress + "/161")));
        snmp.addCommandResponder(new CommandResponder() {
            @Override
            public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
                // Only GETs get an answer here. GETNEXT and other requests get no reply at all,
                // whereas an SNMP agent replies to them.
                if (event.getPDU() == null || event.getPDU().getType() != PDU.GET) {
                    return;
                }
                Properties values = new Properties();
                try (FileReader reader = new FileReader(sCounterFile)) {
                    values.load(reader);
                    PDU response = new PDU(event.getPDU());
                    response.setType(PDU.RESPONSE);
                    for (VariableBinding vb : response.getVariableBindings()) {
                        String sValue = values.getProperty(vb.getOid().toDottedString());
                        vb.setVariable(sValue == null ? Null.noSuchObject
                                : sValue.matches("\\d+") ? new Counter32(Long.parseLong(sValue)) : new OctetString(sValue));
                    }
                    event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                            event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                            event.getStateReference(), new StatusInformation());
                    event.setProcessed(true);
                } catch (IOException ex) {
                    System.out.println("MFP " + sAddress + " can't answer: " + ex);
                }
            }
        });
        snmp.listen();
        return snmp;
    }
}
