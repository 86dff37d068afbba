/*
 * Bridges protocol messages to a JavaPOS fiscal printer control. In handleMessageImpl, each
 * incoming command name is matched, its text data fields are parsed into the ints, longs, booleans
 * and strings that the control method takes, and MessageBuilder builds a success response that
 * carries the returned value where there is one. A single jpos.FiscalPrinter is created with the
 * device and handed to the base class through getJPosControl, so the base class and the command
 * switch work on the same control. open and close attach and detach this object as the control's
 * direct IO, error, output complete and status update listener around the base class's own open
 * and close. Firmware, statistics and power hooks go to the control unchanged, and commands not
 * matched here fall through to the base class.
 */
package oracle.retail.xstore.hardware.service.fiscalprinter;

import dtv.hardware.jposservice.protocol.Message;
import dtv.hardware.jposservice.protocol.MessageBuilder;

import jpos.BaseControl;
import jpos.JposException;

import oracle.retail.xstore.hardware.service.connection.IConnection;
import oracle.retail.xstore.hardware.service.device.AbstractDevice;
import oracle.retail.xstore.hardware.service.deviceconfig.IDeviceConfig;

/**
 * Holds one control per device instance for its whole life, so repeated open and close cycles
 * reuse the same control rather than building a new one.
 */
public class FiscalPrinter extends AbstractDevice {

    /**
     * Assigned once in the constructor and never replaced; every command case, listener
     * registration and forwarded hook in this class goes to this one control.
     */
    private final jpos.FiscalPrinter _fp;

    /**
     * Configuration and connection go straight to the base class; constructing the JavaPOS control
     * does not open or claim the device, which happens only through open.
     */
    public FiscalPrinter(IDeviceConfig argConfig, IConnection argConnection) {
        super(argConfig, argConnection);
        _fp = new jpos.FiscalPrinter();
    }

    /**
     * The base class reaches the device only through this accessor, so it must return the same
     * instance that the listeners are registered on and the commands are sent to.
     */
    @Override
    protected BaseControl getJPosControl() {
        return _fp;
    }

    /**
     * Listeners are added only after the base open reports success. If super.open() returns false,
     * no listeners are added and false is returned. If it throws, the exception leaves before any
     * listener is attached.
     */
    @Override
    public boolean open() throws JposException {
        if (super.open()) {
            // The four registrations here must match the four removals in close; a listener left
            // registered would keep the control holding a reference to this device after closing.
            _fp.addDirectIOListener(this);
            _fp.addErrorListener(this);
            _fp.addOutputCompleteListener(this);
            _fp.addStatusUpdateListener(this);
            return true;
        }
        return false;
    }

    /**
     * When isOpen() is false this returns false at once, without calling super.close() or removing
     * any listener.
     */
    @Override
    public boolean close() throws JposException {
        if (isOpen()) {
            // Listeners come off before super.close(), so the control stops reporting events to
            // this object before the base class closes it; the method then returns whatever the
            // base close returns.
            _fp.removeDirectIOListener(this);
            _fp.removeErrorListener(this);
            _fp.removeOutputCompleteListener(this);
            _fp.removeStatusUpdateListener(this);
            return super.close();
        } else {
            return false;
        }
    }

    /**
     * Dispatches on the exact command string: a Java string switch compares with equals, so letter
     * case matters and a null command throws NullPointerException. A NumberFormatException from a
     * bad or missing numeric field, or a JposException from the control, leaves this method before
     * any response is built.
     */
    @Override
    protected Message handleMessageImpl(String argCommand, Message argMessage) throws Exception, JposException {

        // Each case has one of three shapes. A property read wraps the control's value with
        // createSuccessDataResponse. A write or action parses its arguments from the message and
        // is acknowledged with createSuccessResponse. An out-array call copies the arrays the
        // control filled back into the reply.
        switch (argCommand) {
            // Capability reads take no input from the message; the value the control returns is
            // handed to the response builder as it is.
            case "GetCapAdditionalLines":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapAdditionalLines());
            case "GetCapAmountAdjustment":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapAmountAdjustment());
            case "GetCapAmountNotPaid":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapAmountNotPaid());
            case "GetCapCheckTotal":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapCheckTotal());
            case "GetCapCoverSensor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapCoverSensor());
            case "GetCapDoubleWidth":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapDoubleWidth());
            case "GetCapDuplicateReceipt":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapDuplicateReceipt());
            case "GetCapFixedOutput":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapFixedOutput());
            case "GetCapHasVatTable":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapHasVatTable());
            case "GetCapIndependentHeader":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapIndependentHeader());
            case "GetCapItemList":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapItemList());
            case "GetCapJrnEmptySensor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapJrnEmptySensor());
            case "GetCapJrnNearEndSensor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapJrnNearEndSensor());
            case "GetCapJrnPresent":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapJrnPresent());
            case "GetCapNonFiscalMode":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapNonFiscalMode());
            case "GetCapOrderAdjustmentFirst":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapOrderAdjustmentFirst());
            case "GetCapPercentAdjustment":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapPercentAdjustment());
            case "GetCapPositiveAdjustment":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapPositiveAdjustment());
            case "GetCapPowerLossReport":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapPowerLossReport());
            case "GetCapPredefinedPaymentLines":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapPredefinedPaymentLines());
            case "GetCapReceiptNotPaid":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapReceiptNotPaid());
            case "GetCapRecEmptySensor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapRecEmptySensor());
            case "GetCapRecNearEndSensor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapRecNearEndSensor());
            case "GetCapRecPresent":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapRecPresent());
            case "GetCapRemainingFiscalMemory":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapRemainingFiscalMemory());
            case "GetCapReservedWord":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapReservedWord());
            case "GetCapSetHeader":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapSetHeader());
            case "GetCapSetPOSID":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapSetPOSID());
            case "GetCapSetStoreFiscalID":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapSetStoreFiscalID());
            case "GetCapSetTrailer":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapSetTrailer());
            case "GetCapSetVatTable":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapSetVatTable());
            case "GetCapSlpEmptySensor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapSlpEmptySensor());
            case "GetCapSlpFiscalDocument":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapSlpFiscalDocument());
            case "GetCapSlpFullSlip":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapSlpFullSlip());
            case "GetCapSlpNearEndSensor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapSlpNearEndSensor());
            case "GetCapSlpPresent":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapSlpPresent());
            case "GetCapSlpValidation":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapSlpValidation());
            case "GetCapSubAmountAdjustment":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapSubAmountAdjustment());
            case "GetCapSubPercentAdjustment":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapSubPercentAdjustment());
            case "GetCapSubtotal":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapSubtotal());
            case "GetCapTrainingMode":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapTrainingMode());
            case "GetCapValidateJournal":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapValidateJournal());
            case "GetCapXReport":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapXReport());
            // GetAmountDecimalPlace here and GetAmountDecimalPlaces further down are separate
            // command strings that call separate getters on the control.
            case "GetAmountDecimalPlace":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getAmountDecimalPlace());
            case "GetAsyncMode":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getAsyncMode());
            // Boolean setters read the single data field with Boolean.parseBoolean, which yields
            // true only for "true" in any letter case. So "TRUE" sets async mode on, while "1",
            // "yes" or a missing field all set it to false, with no error.
            case "SetAsyncMode":
                _fp.setAsyncMode(Boolean.parseBoolean(argMessage.getData()));
                // Setters and actions reply with a plain success response; the value just written
                // is not read back or echoed.
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetCheckTotal":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCheckTotal());
            case "SetCheckTotal":
                _fp.setCheckTotal(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetCountryCode":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCountryCode());
            case "GetCoverOpen":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCoverOpen());
            case "GetDayOpened":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getDayOpened());
            case "GetDescriptionLength":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getDescriptionLength());
            case "GetDuplicateReceipt":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getDuplicateReceipt());
            case "SetDuplicateReceipt":
                _fp.setDuplicateReceipt(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            // Error properties are plain reads of the control's current state with no side effect
            // in this class.
            case "GetErrorLevel":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getErrorLevel());
            case "GetErrorOutID":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getErrorOutID());
            case "GetErrorState":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getErrorState());
            case "GetErrorStation":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getErrorStation());
            case "GetErrorString":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getErrorString());
            case "GetFlagWhenIdle":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getFlagWhenIdle());
            case "SetFlagWhenIdle":
                _fp.setFlagWhenIdle(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetJrnEmpty":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getJrnEmpty());
            case "GetJrnNearEnd":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getJrnNearEnd());
            case "GetMessageLength":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getMessageLength());
            case "GetNumHeaderLines":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getNumHeaderLines());
            case "GetNumTrailerLines":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getNumTrailerLines());
            case "GetNumVatRates":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getNumVatRates());
            case "GetOutputID":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getOutputID());
            case "GetPredefinedPaymentLines":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getPredefinedPaymentLines());
            case "GetPrinterState":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getPrinterState());
            case "GetQuantityDecimalPlaces":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getQuantityDecimalPlaces());
            case "GetQuantityLength":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getQuantityLength());
            case "GetRecEmpty":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getRecEmpty());
            case "GetRecNearEnd":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getRecNearEnd());
            case "GetRemainingFiscalMemory":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getRemainingFiscalMemory());
            case "GetReservedWord":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getReservedWord());
            case "GetSlpEmpty":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getSlpEmpty());
            case "GetSlpNearEnd":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getSlpNearEnd());
            case "GetSlipSelection":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getSlipSelection());
            case "SetSlipSelection":
                // Integer.parseInt accepts only a plain decimal integer, so "2" passes 2 to the
                // control, while "" or a null field throws NumberFormatException before the
                // control is called, leaving the slip selection as it was.
                _fp.setSlipSelection(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetTrainingModeActive":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getTrainingModeActive());
            // Document, receipt, insertion, removal and training brackets are forwarded one call
            // per message; nothing here tracks which bracket is open, so the begin, print and end
            // order the control expects rests with the sender.
            case "BeginFiscalDocument":
                _fp.beginFiscalDocument(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "BeginFiscalReceipt":
                _fp.beginFiscalReceipt(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "BeginFixedOutput":
                // The two integer arguments come from Data1 and Data2 in that order; if either
                // fails to parse, the control is not called at all.
                _fp.beginFixedOutput(Integer.parseInt(argMessage.getData1()), Integer.parseInt(argMessage.getData2()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "BeginInsertion":
                _fp.beginInsertion(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "BeginItemList":
                _fp.beginItemList(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "BeginNonFiscal":
                _fp.beginNonFiscal();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "BeginRemoval":
                _fp.beginRemoval(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "BeginTraining":
                _fp.beginTraining();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "ClearError":
                _fp.clearError();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "ClearOutput":
                _fp.clearOutput();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "EndFiscalDocument":
                _fp.endFiscalDocument();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "EndFiscalReceipt":
                _fp.endFiscalReceipt(Boolean.parseBoolean(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "EndFixedOutput":
                _fp.endFixedOutput();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "EndInsertion":
                _fp.endInsertion();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "EndItemList":
                _fp.endItemList();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "EndNonFiscal":
                _fp.endNonFiscal();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "EndRemoval":
                _fp.endRemoval();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "EndTraining":
                _fp.endTraining();
                return MessageBuilder.createSuccessResponse(argMessage);
            // The control returns results by writing into array arguments. The incoming Data2 and
            // Data3 are turned into arrays and handed to the control, and the same array objects
            // are then serialized back into Data2 and Data3 of the reply, so the caller receives
            // whatever the control wrote into them.
            case "GetData": {
                int[] optArgs = null;
                String[] data = null;

                // A missing field leaves its array null, and the control receives null for that
                // argument; the reply then carries no matching field.
                if (argMessage.getData2() != null) {
                    optArgs = deserialize(argMessage.getData2());
                }

                if (argMessage.getData3() != null) {
                    data = deserialize(argMessage.getData3());
                }

                // Data1 is parsed as the integer selector here, so a missing Data1 fails with
                // NumberFormatException even when both arrays were supplied.
                _fp.getData(Integer.parseInt(argMessage.getData1()), optArgs, data);

                // The reply starts from a plain success response; only the fields whose arrays
                // exist are overwritten, so a field absent from the request stays unset in the
                // reply.
                Message response = MessageBuilder.createSuccessResponse(argMessage);

                if (optArgs != null) {
                    response.setData2(serialize(optArgs));
                }

                if (data != null) {
                    response.setData3(serialize(data));
                }

                return response;
            }
            // Uses the same out-array pattern through the single data field: the array the control
            // fills with the date goes back as Data of the reply, and with no incoming data the
            // control receives null.
            case "GetDate": {
                String[] date = null;

                if (argMessage.getData() != null) {
                    date = deserialize(argMessage.getData());
                }

                _fp.getDate(date);

                Message response = MessageBuilder.createSuccessResponse(argMessage);

                if (date != null) {
                    response.setData(serialize(date));
                }

                return response;
            }
            // Data1 and Data2 are integer selectors that are only read. Only Data3 is an out
            // array, so it alone is rewritten in the reply.
            case "GetTotalizer": {
                String[] data = null;

                if (argMessage.getData3() != null) {
                    data = deserialize(argMessage.getData3());
                }

                _fp.getTotalizer(Integer.parseInt(argMessage.getData1()), Integer.parseInt(argMessage.getData2()), data);

                Message response = MessageBuilder.createSuccessResponse(argMessage);

                if (data != null) {
                    response.setData3(serialize(data));
                }

                return response;
            }
            // Follows the GetTotalizer layout, except that the out array holds ints; its
            // serialized form replaces Data3 in the reply.
            case "GetVatEntry": {
                int[] vatRate = null;

                if (argMessage.getData3() != null) {
                    vatRate = deserialize(argMessage.getData3());
                }

                _fp.getVatEntry(Integer.parseInt(argMessage.getData1()), Integer.parseInt(argMessage.getData2()), vatRate);

                Message response = MessageBuilder.createSuccessResponse(argMessage);

                if (vatRate != null) {
                    response.setData3(serialize(vatRate));
                }

                return response;
            }
            case "PrintDuplicateReceipt":
                _fp.printDuplicateReceipt();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintFiscalDocumentLine":
                // Text arguments are passed through without parsing or checks, so a missing field
                // reaches the control as null.
                _fp.printFiscalDocumentLine(argMessage.getData());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintFixedOutput":
                // Data1 and Data2 are parsed as integers and Data3 is passed unchanged as the text
                // to print.
                _fp.printFixedOutput(Integer.parseInt(argMessage.getData1()), Integer.parseInt(argMessage.getData2()), argMessage.getData3());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintNormal":
                // Follows printNormal's parameter order: Data1 is the integer station and Data2
                // the text.
                _fp.printNormal(Integer.parseInt(argMessage.getData1()), argMessage.getData2());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintPeriodicTotalsReport":
                // Both report bounds are strings passed straight through; no date or number
                // parsing happens in this class.
                _fp.printPeriodicTotalsReport(argMessage.getData1(), argMessage.getData2());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintPowerLossReport":
                _fp.printPowerLossReport();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecItem":
                // The message has typed accessors only for its first four fields, so Data5 and
                // Data6 are read by name with getString. The arguments map in order to
                // description, price, quantity, VAT info, unit price and unit name. For example,
                // Data2 "12500" reaches the control as the long 12500 and Data3 "3" as the int 3.
                _fp.printRecItem(argMessage.getData1(), Long.parseLong(argMessage.getData2()), Integer.parseInt(argMessage.getData3()), Integer.parseInt(argMessage.getData4()), Long.parseLong(argMessage.getString("Data5")), argMessage.getString("Data6"));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecItemAdjustment":
                // The order is adjustment type, description, amount and VAT info. The first and
                // last are parsed as int, and the amount is parsed as long so that large values
                // keep their full range.
                _fp.printRecItemAdjustment(Integer.parseInt(argMessage.getData1()), argMessage.getData2(), Long.parseLong(argMessage.getData3()), Integer.parseInt(argMessage.getData4()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecMessage":
                _fp.printRecMessage(argMessage.getData());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecNotPaid":
                // Data2 is the unpaid amount, parsed as a long; Data1 is the description text.
                _fp.printRecNotPaid(argMessage.getData1(), Long.parseLong(argMessage.getData2()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecRefund":
                // The fields are description, amount as a long, and VAT info as an int, in that
                // order.
                _fp.printRecRefund(argMessage.getData1(), Long.parseLong(argMessage.getData2()), Integer.parseInt(argMessage.getData3()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecSubtotal":
                // The single data field holds the subtotal amount as a long; a decimal point such
                // as "12.50" makes Long.parseLong throw.
                _fp.printRecSubtotal(Long.parseLong(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecSubtotalAdjustment":
                // The fields are adjustment type (int), description (text) and amount (long), in
                // that order.
                _fp.printRecSubtotalAdjustment(Integer.parseInt(argMessage.getData1()), argMessage.getData2(), Long.parseLong(argMessage.getData3()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecTotal":
                // Total and payment both come in as longs from Data1 and Data2, and Data3 is the
                // payment description.
                _fp.printRecTotal(Long.parseLong(argMessage.getData1()), Long.parseLong(argMessage.getData2()), argMessage.getData3());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecVoid":
                _fp.printRecVoid(argMessage.getData());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecVoidItem":
                // Unlike PrintRecItem, Data6 is parsed as an int here because the control's last
                // parameter is VAT info rather than a unit name; a non-numeric Data6 throws
                // NumberFormatException.
                _fp.printRecVoidItem(argMessage.getData1(), Long.parseLong(argMessage.getData2()), Integer.parseInt(argMessage.getData3()), Integer.parseInt(argMessage.getData4()), Long.parseLong(argMessage.getString("Data5")), Integer.parseInt(argMessage.getString("Data6")));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintReport":
                // The report type is an int, while the start and end bounds stay strings.
                _fp.printReport(Integer.parseInt(argMessage.getData1()), argMessage.getData2(), argMessage.getData3());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintXReport":
                _fp.printXReport();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintZReport":
                _fp.printZReport();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "ResetPrinter":
                _fp.resetPrinter();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "SetDate":
                // The date text goes to the control unchanged; no format check happens in this
                // class.
                _fp.setDate(argMessage.getData());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "SetHeaderLine":
                // Data1 is the line number, Data2 the text, and Data3 goes through parseBoolean,
                // so anything other than "true" passes false as the third argument.
                _fp.setHeaderLine(Integer.parseInt(argMessage.getData1()), argMessage.getData2(), Boolean.parseBoolean(argMessage.getData3()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "SetPOSID":
                _fp.setPOSID(argMessage.getData1(), argMessage.getData2());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "SetStoreFiscalID":
                _fp.setStoreFiscalID(argMessage.getData());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "SetTrailerLine":
                _fp.setTrailerLine(Integer.parseInt(argMessage.getData1()), argMessage.getData2(), Boolean.parseBoolean(argMessage.getData3()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "SetVatTable":
                // Takes no message data; it applies the rates staged through earlier SetVatValue
                // messages, so those must arrive first.
                _fp.setVatTable();
                return MessageBuilder.createSuccessResponse(argMessage);
            case "SetVatValue":
                // Data1 is the integer VAT identifier, and Data2 is the rate as text passed
                // through unparsed.
                _fp.setVatValue(Integer.parseInt(argMessage.getData1()), argMessage.getData2());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "VerifyItem":
                // The item name is passed as text and the VAT identifier is parsed from Data2 as
                // an int.
                _fp.verifyItem(argMessage.getData1(), Integer.parseInt(argMessage.getData2()));
                return MessageBuilder.createSuccessResponse(argMessage);
            // These later capability and property reads follow the same read-and-wrap shape as the
            // earlier capability cases.
            case "GetCapAdditionalHeader":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapAdditionalHeader());
            case "GetCapAdditionalTrailer":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapAdditionalTrailer());
            case "GetCapChangeDue":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapChangeDue());
            case "GetCapEmptyReceiptIsVoidable":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapEmptyReceiptIsVoidable());
            case "GetCapFiscalReceiptStation":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapFiscalReceiptStation());
            case "GetCapFiscalReceiptType":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapFiscalReceiptType());
            case "GetCapMultiContractor":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapMultiContractor());
            case "GetCapOnlyVoidLastItem":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapOnlyVoidLastItem());
            case "GetCapPackageAdjustment":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapPackageAdjustment());
            case "GetCapPostPreLine":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapPostPreLine());
            case "GetCapSetCurrency":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapSetCurrency());
            case "GetCapTotalizerType":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapTotalizerType());
            case "GetActualCurrency":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getActualCurrency());
            case "GetAdditionalHeader":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getAdditionalHeader());
            case "SetAdditionalHeader":
                _fp.setAdditionalHeader(argMessage.getData());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetAdditionalTrailer":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getAdditionalTrailer());
            case "SetAdditionalTrailer":
                _fp.setAdditionalTrailer(argMessage.getData());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetChangeDue":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getChangeDue());
            case "SetChangeDue":
                // Change due is passed as text, not parsed as an amount, unlike the long amounts
                // of the receipt print cases.
                _fp.setChangeDue(argMessage.getData());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetContractorId":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getContractorId());
            case "SetContractorId":
                _fp.setContractorId(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetDateType":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getDateType());
            case "SetDateType":
                _fp.setDateType(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetFiscalReceiptStation":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getFiscalReceiptStation());
            case "SetFiscalReceiptStation":
                _fp.setFiscalReceiptStation(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetFiscalReceiptType":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getFiscalReceiptType());
            case "SetFiscalReceiptType":
                _fp.setFiscalReceiptType(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetMessageType":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getMessageType());
            case "SetMessageType":
                _fp.setMessageType(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetPostLine":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getPostLine());
            case "SetPostLine":
                _fp.setPostLine(argMessage.getData());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetPreLine":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getPreLine());
            case "SetPreLine":
                _fp.setPreLine(argMessage.getData());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetTotalizerType":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getTotalizerType());
            case "SetTotalizerType":
                _fp.setTotalizerType(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            // No GetCurrency case exists; the currency now in use is read through
            // GetActualCurrency.
            case "SetCurrency":
                _fp.setCurrency(Integer.parseInt(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecCash":
                // Cash amount is the only argument, parsed from the single data field as a long.
                _fp.printRecCash(Long.parseLong(argMessage.getData()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecItemFuel":
                // Takes eight arguments, with Data5 to Data8 read by name. Data2, Data5 and Data7
                // are parsed as longs, Data3 and Data4 as ints, and Data1, Data6 and Data8 pass
                // through as text.
                _fp.printRecItemFuel(argMessage.getData1(), Long.parseLong(argMessage.getData2()), Integer.parseInt(argMessage.getData3()), Integer.parseInt(argMessage.getData4()), Long.parseLong(argMessage.getString("Data5")), argMessage.getString("Data6"), Long.parseLong(argMessage.getString("Data7")), argMessage.getString("Data8"));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecItemFuelVoid":
                // Data3 is parsed as an int and Data4 as a long, so swapping those two fields in a
                // request changes the values the control receives rather than failing.
                _fp.printRecItemFuelVoid(argMessage.getData1(), Long.parseLong(argMessage.getData2()), Integer.parseInt(argMessage.getData3()), Long.parseLong(argMessage.getData4()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecPackageAdjustment":
                // Only the adjustment type is parsed; the description and the VAT adjustment text
                // both pass through as strings.
                _fp.printRecPackageAdjustment(Integer.parseInt(argMessage.getData1()), argMessage.getData2(), argMessage.getData3());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecPackageAdjustVoid":
                _fp.printRecPackageAdjustVoid(Integer.parseInt(argMessage.getData1()), argMessage.getData2());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecRefundVoid":
                _fp.printRecRefundVoid(argMessage.getData1(), Long.parseLong(argMessage.getData2()), Integer.parseInt(argMessage.getData3()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecSubtotalAdjustVoid":
                // The adjustment type is an int and the amount a long, matching
                // printRecSubtotalAdjustment minus its description.
                _fp.printRecSubtotalAdjustVoid(Integer.parseInt(argMessage.getData1()), Long.parseLong(argMessage.getData2()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecTaxID":
                _fp.printRecTaxID(argMessage.getData());
                return MessageBuilder.createSuccessResponse(argMessage);
            case "GetAmountDecimalPlaces":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getAmountDecimalPlaces());
            case "GetCapPositiveSubtotalAdjustment":
                return MessageBuilder.createSuccessDataResponse(argMessage, _fp.getCapPositiveSubtotalAdjustment());
            case "PrintRecItemVoid":
                // Reads the same six fields, with the same types, as PrintRecItem; the two refund
                // cases below share that layout.
                _fp.printRecItemVoid(argMessage.getData1(), Long.parseLong(argMessage.getData2()), Integer.parseInt(argMessage.getData3()), Integer.parseInt(argMessage.getData4()), Long.parseLong(argMessage.getString("Data5")), argMessage.getString("Data6"));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecItemAdjustmentVoid":
                // Uses the same four-field layout as PrintRecItemAdjustment.
                _fp.printRecItemAdjustmentVoid(Integer.parseInt(argMessage.getData1()), argMessage.getData2(), Long.parseLong(argMessage.getData3()), Integer.parseInt(argMessage.getData4()));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecItemRefund":
                _fp.printRecItemRefund(argMessage.getData1(), Long.parseLong(argMessage.getData2()), Integer.parseInt(argMessage.getData3()), Integer.parseInt(argMessage.getData4()), Long.parseLong(argMessage.getString("Data5")), argMessage.getString("Data6"));
                return MessageBuilder.createSuccessResponse(argMessage);
            case "PrintRecItemRefundVoid":
                _fp.printRecItemRefundVoid(argMessage.getData1(), Long.parseLong(argMessage.getData2()), Integer.parseInt(argMessage.getData3()), Integer.parseInt(argMessage.getData4()), Long.parseLong(argMessage.getString("Data5")), argMessage.getString("Data6"));
                return MessageBuilder.createSuccessResponse(argMessage);
            // Any command not named above, including a misspelled or differently cased name, goes
            // to the base class, which decides the reply.
            default:
                return super.handleMessageImpl(argCommand, argMessage);
        }

    }

    /**
     * The firmware, statistics and power hooks from here down each forward one call to the control
     * and return its result unchanged; a JposException from the control passes straight through.
     */
    @Override
    protected void compareFirmwareVersion(String argFirmwareFileName, int[] argResult) throws JposException {
        // The comparison result comes back through argResult, the caller's own array, rather than
        // as a return value.
        _fp.compareFirmwareVersion(argFirmwareFileName, argResult);
    }

    @Override
    protected void resetStatistics(String argStatisticsBuffer) throws JposException {
        // The statistics buffer string goes to the control unchanged; this class does not parse or
        // check it.
        _fp.resetStatistics(argStatisticsBuffer);
    }

    @Override
    protected void retrieveStatistics(String[] argStatisticsBuffer) throws JposException {
        // The control writes the statistics into the caller's array, so the caller must pass an
        // array with room for the result.
        _fp.retrieveStatistics(argStatisticsBuffer);
    }

    @Override
    protected void updateFirmware(String argFirmwareFileName) throws JposException {
        // The file name is passed through as given; this class does not check whether the file
        // exists.
        _fp.updateFirmware(argFirmwareFileName);
    }

    @Override
    protected void updateStatistics(String argStatisticsBuffer) throws JposException {
        _fp.updateStatistics(argStatisticsBuffer);
    }

    @Override
    protected boolean getCapCompareFirmwareVersion() throws JposException {
        return _fp.getCapCompareFirmwareVersion();
    }

    @Override
    protected int getCapPowerReporting() throws JposException {
        return _fp.getCapPowerReporting();
    }

    @Override
    protected boolean getCapStatisticsReporting() throws JposException {
        return _fp.getCapStatisticsReporting();
    }

    @Override
    protected boolean getCapUpdateFirmware() throws JposException {
        return _fp.getCapUpdateFirmware();
    }

    @Override
    protected boolean getCapUpdateStatistics() throws JposException {
        return _fp.getCapUpdateStatistics();
    }

    @Override
    protected int getPowerNotify() throws JposException {
        return _fp.getPowerNotify();
    }

    @Override
    protected int getPowerState() throws JposException {
        return _fp.getPowerState();
    }

    @Override
    protected void setPowerNotify(int argLevel) throws JposException {
        // The requested notification level is forwarded without a range check; the control accepts
        // or rejects it.
        _fp.setPowerNotify(argLevel);
    }

}
