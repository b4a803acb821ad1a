package evrivo.visitors;

import evrivo.exception.UndefinedChannelInOutException;
import evrivo.exception.UndefinedEmbeddedFunctionEvaluationException;
import evrivo.exception.UnsupportedConstructorException;
import evrivo.messages.HandelC;
import evrivo.messages.Messenger;
import evrivo.util.CspUtil;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspArguments;
import lmf.formula.csp.node.ACspAssert;
import lmf.formula.csp.node.ACspBaseArgumentList;
import lmf.formula.csp.node.ACspConstantCallExpr;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspFunctionCallExpr;
import lmf.formula.csp.node.ACspHidingProcess;
import lmf.formula.csp.node.ACspInputComunication;
import lmf.formula.csp.node.ACspLinkedArgumentList;
import lmf.formula.csp.node.ACspOutputComunication;
import lmf.formula.csp.node.ACspParameters;
import lmf.formula.csp.node.ACspPrefixProcess;
import lmf.formula.csp.node.ACspProcessCallExpr;
import lmf.formula.csp.node.ACspProcessDefinition;
import lmf.formula.csp.node.ACspRenamingProcess;
import lmf.formula.csp.node.ACspSubstitution;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PArgument;
import lmf.formula.csp.node.PArgumentList;
import lmf.formula.csp.node.PEvent;
import lmf.formula.csp.node.PExpression;
import lmf.formula.csp.node.PHelp;
import lmf.formula.csp.node.PProcess;
import lmf.formula.csp.node.PSubstitutionList;

/**
 * This class is responsible for analyse the alphabet of the CSP process
 */
public class AlphabetsVisitor
extends ExtendedDepthFirstAdapter {

  /** Gets the information about the processes in the CSP file */
  private ProcessesInfoVisitor procsInfo;

  /** Gets the information about the directives in the CSP file */
  private DirectivesVisitor directives;

  /** Gets the information about the constants and the functions defined in the CSP file */
  private ConstantsAndFunctionsVisitor constants;

  /** For stack the processes that are visited, avoiding infinite loops */
  private Stack visitedProcesses;

  /** The written channels (set) */
  private Set<String> writtenChannels;

  /** The read channels (set) */
  private Set<String> readChannels;

  /** Channels defined in a set */
  private Set<String> channelsInSet;

  /** Channels that are hidden */
  private Set<String> hiddenChannels;

  /** Channels that are visible */
  private Set<String> visibleChannels;

  /**
   * This structure stores the references to other channels that will replace an event of a channel when
   * it is renamed. It is a hash table because for each substitution there is a set of channels
   */
  private Map<String, Set<String>> substitutionChannels;

  /** (boolean) For verify if it is processing a channel set (for example hide(P, Alpha) Alpha is a set */
  private boolean isChannelSet;

  /** The current process to be analysed */
  String currentAnalysedProcess = "";


  /**
   * Constructor of the object. It recevies as parameters objects such as DirectivesVisitor,
   * ProcessesInfoVisitor, ConstantsAndFunctionsVisitor
   *
   * @param procInfo  ProcessesInfoVisitor object
   * @param directives  DirectiveVisitor objetc
   * @param constants ConstantsAndFunctionVisitor object
   */
  public AlphabetsVisitor(ProcessesInfoVisitor procInfo,
                          DirectivesVisitor directives,
                          ConstantsAndFunctionsVisitor constants) {
    // All channel sets start empty, and no channel set is being analysed.
    this.procsInfo = procInfo;
    this.directives = directives;
    this.constants = constants;
    writtenChannels = new HashSet<String> ();
    readChannels = new HashSet<String> ();
    hiddenChannels = new HashSet<String> ();
    channelsInSet = new HashSet<String> ();
    visibleChannels = new HashSet<String> ();
    visitedProcesses = new Stack();
    isChannelSet = false;
    resetSubstitutionChannels();
  }

  /**
   * This method sets the name of the process currently being analysed, which
   * is reported when a channel or construct is not supported
   *
   * @param s  String that indicates the current process name
   */
  public void setCurrentAnalysedProcess(String s) {
    currentAnalysedProcess = s;
  }

  /**
   * This method sets all hidden, visibles and written/readed channels in the object to blank values
   */
  public void resetChannels() {
    // Each set is replaced by a new object rather than cleared, so sets returned earlier by the
    // getters keep their contents.
    resetReferencedChannels();
    resetHiddenChannels();
    resetVisibleChannels();
    resetChannelsInSet();
    resetSubstitutionChannels();
  }

  /**
   * This method sets the object to process or not a channel set (described in resetChannelsInSet method)
   *
   * @param b  boolean object.
   */
  public void setIsChannelSet(boolean b) {
    isChannelSet = b;
  }

/**
 * Obtain the referenced channels (in/out) for this process
 *
 *@return	Set object [where E is a String]
 */
public Set<String> getReferencedChannels() {
	// A new set holding the union of written and read channels; changing it does not affect this
	// visitor.
	Set<String> alphabet = new HashSet<String> ();
	Iterator<String> out = writtenChannels.iterator();
	while (out.hasNext()){
		alphabet.add(out.next());
	}
	Iterator<String> in = readChannels.iterator();
	while (in.hasNext()){
		alphabet.add(in.next());
	}
	return alphabet;
}

/**
 * This methos gets the written channels for the current process
 *
 * @return  A Set of Strings
 */
public Set<String> getWrittenChannels(){
	// This is the live set, which later visits keep filling until a reset replaces it.
	return writtenChannels;
  }

/**
 * This methos gets the read channels in the current process
 *
 * @return	A Set of Strings
 */
public Set<String> getReadChannels(){
	return readChannels;
}

/**
 * This method gets the hidden channels in the current process
 *
 * @return	A Set of Strings
 */
public Set<String> getHiddenChannels(){
	return hiddenChannels;
}

/**
 * This method gets the visibles channels in the current process
 *
 *@return A Set of Strings
 */
public Set<String> getVisibleChannels(){
	return visibleChannels;
}

/**
 * Gets the channels in a set
 *
 * @return A Set of Strings
 */
public Set<String> getChannelsInSet(){
  return channelsInSet;
}

  public Map<String, Set<String>> getSubstitutionChannels() {return substitutionChannels;}

  public void setSubstitutionChannels(Map<String, Set<String>> substitutionChannels) {
    // The map is stored as given, so the caller and this visitor share it.
    this.substitutionChannels = substitutionChannels;
  }

/**
 * This method resets the referenced channels list
 */
private void resetReferencedChannels(){
	writtenChannels = new HashSet<String> ();
	readChannels = new HashSet<String> ();
  }

private void resetSubstitutionChannels() {
  setSubstitutionChannels(new Hashtable<String, Set<String>> ());
}

/**
 * This method resets the hidden channels set
 */
private void resetHiddenChannels(){
	hiddenChannels = new HashSet<String> ();
  }

/**
 * This method resets the visible channels set
 */
private void resetVisibleChannels(){
	visibleChannels = new HashSet<String> ();
  }

/**
 * This method resets the list when there is a channel set. A channels list is, for example
 * hide( P, {|c_1, c_2, c_3|} ). A channel set can be used in: hide, : etc.
 */
private void resetChannelsInSet(){
  channelsInSet = new HashSet<String>();
}

  /**
   * This method analyses a channel set. The channels of the set are collected
   * and the channel information of the object is reset afterwards
   * @param node The channel set as a Node object
   * @return The channels contained in the channel set
   */

  public Set<String> analyseChannelSet(Node node) {
    // Every collected set, including written and read channels and the substitutions, is emptied
    // both before and after; earlier state is not restored.
    resetChannels();
    this.setIsChannelSet(true);

    //Process the channel set
    node.apply(this);
    // Taken before the final reset, which gives the field a new set and leaves this one intact.
    Set<String> channels = getChannelsInSet();
    this.setIsChannelSet(false);
    resetChannels();
    return channels;
  }

  /********************************
   * Visits the process Definition
   ********************************/
  public void caseACspProcessDefinition(ACspProcessDefinition definition) {

    // Obtains the process name
    String name = definition.getName().toString().trim();

    // Stablish the current process to check if there are
    // channels that have been not declared
    setCurrentAnalysedProcess(name);


    // The parameters node is expected to be an ACspParameters or null.
    ACspParameters parameters = (ACspParameters)definition.getParameters();
    PExpression expression = definition.getExpression();

    if (parameters == null) {
      parameters = new ACspParameters();
    }

    // Apply the process
    expression.apply(this);

  }

  /**
   * Events add their channel here only inside a channel set; prefix events are recorded by
   * caseACspPrefixProcess.
   */
  public void caseACspEvent(ACspEvent node){
    //Get the name of the channel to which the event belongs
    String name = node.getChannelName().toString().trim();
    //Add channel to the channel set list only if the channel set is being analysed
    if (isChannelSet)
      channelsInSet.add(name);
  }

  /**
   * Assertions are ignored.
   *
   * @param node
   */
  public void caseACspAssert(ACspAssert node) {

  }


  /**
   * *************************************************************
   * Visits a constant node
   *
   * @param node
   * *************************************************************
   */
  public void caseACspConstantCallExpr(ACspConstantCallExpr node) {
    // Gets the name and check if the constant has been declared
    // if yes, its definition is obtained an applied the AlphabetVisitor
    String name = node.getName().getText().trim();
    // A name that is not a known constant is ignored. A known constant's definition is visited in
    // place, so its channels join whatever is being collected.
    if (constants.containsConstant(name)) {
      constants.getConstantsDefinitions(name).apply(this);
    }

  }

  /**
   * ****************************************************************
   * Visits a function call expression for the predefined CSP functions
   *
   * @param node
   * ****************************************************************
   */
  public void caseACspFunctionCallExpr(ACspFunctionCallExpr node) {
    // Get the name of the function and the arguments
    String fname = node.getName().getText().trim();
    // Only handled while a channel set is being analysed
    if (isChannelSet) {

      // Se a funca e da lista de funcjoes que operam sobre conjuntos embutidos
      // entao processar
      if (HandelC.getInstance().isEmbeddedFunction(fname)) {
        // Obtain the arguments
        ACspArguments args = (ACspArguments)node.getArguments();
        // Adding the actual arguments
        PArgumentList arguments = args.getArgumentList();

        // Only functions with two arguments are evaluated
        if (HandelC.getInstance().getEmbeddedFunctionCard(fname) == 2) {
          // Get the arguments
          PArgument argument1 = ( (ACspLinkedArgumentList)arguments).
              getArgument();

          // The argument list must be a linked node followed by a base node; other shapes throw
          // ClassCastException. Embedded functions of another arity add no channels.
          PArgument argument2 = ( (ACspBaseArgumentList) ( (
              ACspLinkedArgumentList)arguments).getNext()).getArgument();

          // Apply the operation on the arguments
          argument1.apply(this);
          // The left operand holds the first argument plus any channels collected earlier in the
          // same set. resetChannels then gives the second argument a new set, so the operands stay
          // separate, and isChannelSet stays true.
          Set<String> leftChannels = getChannelsInSet();
          resetChannels();
          argument2.apply(this);
          Set<String> rightChannels = getChannelsInSet();
          resetChannels();

          // Example: with left {a, b} and right {b}, union gives {a, b}, difference gives {a} and
          // intersection gives {b}.
          if (fname.equals(HandelC.CSP_SET_UNION)) {
            // Apply operation: union
            leftChannels.addAll(rightChannels);
          }
          else if (fname.equals(HandelC.CSP_SET_DIFF)) {
            // Apply operation: subtraction
            leftChannels.removeAll(rightChannels);
          }
          else if (fname.equals(HandelC.CSP_SET_INTER)) {
            // Apply operation: intersection
            leftChannels.retainAll(rightChannels);
          }
          else {
            // This embedded function cannot be evaluated on channel sets
            throw new UndefinedEmbeddedFunctionEvaluationException(node.toString());
          }

          // The result becomes the channel set in progress.
          this.channelsInSet = leftChannels;
        }
      }
      else {
        // Functions that are not embedded are rejected inside a channel set.
        throw new UnsupportedConstructorException(Messenger.
            SYNCHRONISATION_CHANNEL_SET_FUNCTION, currentAnalysedProcess);
      }

    }
  }


  /**
   * ***********************************************************
   * This method visits a ACspProcessCallExpr and adds the channels that
   * appears inside to the channel list of written or in
   *
   * @param node
   * ***********************************************************
   */
  public void caseACspProcessCallExpr(ACspProcessCallExpr node) {
    // Get the process name
    String pname = node.getName().toString().trim();

    // SKIP and STOP have no definition to follow.
    if (!pname.equals(CspUtil.getSkip()) &&
        !pname.equals(CspUtil.getStop())) {
        // Apply the process
        if (!visitedProcesses.contains(pname)) {
          // It is store the previous CSP processes, because an infinite recursion
          // process call will occurs
          String previousAnalysedProcess = currentAnalysedProcess;
          // Channel errors inside the called body are reported against the callee.
          setCurrentAnalysedProcess(pname);
          // A process already on the stack is skipped, so recursive definitions end. The name is
          // removed after the visit, so a process called again outside its own body is visited
          // again.
          visitedProcesses.add(pname);
          PExpression proc = procsInfo.getProcDefinition(pname);
          proc.apply(this);
          visitedProcesses.remove(pname);
          // Restored so that later errors name the caller again.
          setCurrentAnalysedProcess(previousAnalysedProcess);
        }
    }
  }







  /************************************************************************
   * Visita um processo Renamming
   ************************************************************************/
  public void caseACspRenamingProcess(ACspRenamingProcess node) {
    // Stores the old substitutions list
    Map currentSubstitutionChannels = getSubstitutionChannels();

    // Reset substitutions
    resetSubstitutionChannels();

    // Visit the substitutions
    PSubstitutionList substitutions = node.getSubstitutionList();
    // A fresh map per renaming, so substitutions of an enclosing renaming are neither used nor
    // changed here. A nested renaming saves this map and restores it.
    substitutions.apply(this);

    // Visit the process
    PProcess process = node.getProcess();
    process.apply(this);

    // Replace the substitutions
    // For each substitution in the list of written or in channels
    Iterator<String> substitutionsIterator = getSubstitutionChannels().keySet().iterator();
    // Renaming works on the four sets as they stand. They are not reset before the process is
    // visited, so channels collected earlier in the traversal are renamed too. One old channel may
    // map to several new ones.
    while (substitutionsIterator.hasNext()) {
      String oldChannel = substitutionsIterator.next();
      Set<String> newChannels = getSubstitutionChannels().get(oldChannel);


      if (writtenChannels.contains(oldChannel)) {
        writtenChannels.remove(oldChannel);
        writtenChannels.addAll(newChannels);
      }

      if (readChannels.contains(oldChannel)) {
        readChannels.remove(oldChannel);
        readChannels.addAll(newChannels);
      }

      if (visibleChannels.contains(oldChannel)) {
        visibleChannels.remove(oldChannel);
        visibleChannels.addAll(newChannels);
      }

      if (hiddenChannels.contains(oldChannel)) {
        hiddenChannels.remove(oldChannel);
        hiddenChannels.addAll(newChannels);
      }
    }

    // Restor the previous substitutions
    setSubstitutionChannels(currentSubstitutionChannels);
  }

  /******************************
   * Processes the substitution
   ******************************/
  public void caseACspSubstitution(ACspSubstitution node) {

    // Get the old and new events wich are the left and rigth sides of substitution
    String oldE = node.getOldEvent().toString().trim();
    String newE = node.getNewEvent().toString().trim();

    // If there are already the event
    if (getSubstitutionChannels().containsKey(oldE)) {
      // A repeated old event gains another replacement; for example, a to b plus a to c gives {b,
      // c}.
      Set<String> subs = getSubstitutionChannels().get(oldE);
      subs.add(newE);
      getSubstitutionChannels().put(oldE, subs);
    }
    else {
      Set<String> subs = new HashSet<String> ();
      subs.add(newE);
      getSubstitutionChannels().put(oldE, subs);
    }
  }

  /*******************************************
   * Visits a Hiding process
   * @param node
   *******************************************/
  public void caseACspHidingProcess(ACspHidingProcess node) {
    // Stores the previous values of the visible and hidden values
    Set visibleChannelsAbove = visibleChannels;
    Set hiddenChannelsAbove = hiddenChannels;
    // Reset the list of visible and hidden lists for the current process
    resetVisibleChannels();
    resetHiddenChannels();



    // The hiding events are a channel set or Sigma. In this case, in channels
    // are channels names
    // The hiden channels are stored in a list
    Node hiddenChanExp = node.getHidenEvents();
    // analyseChannelSet replaces every collected set, so the channels and substitutions collected
    // before the hiding are kept aside and put back, and hiddenChannels below is the empty set it
    // leaves behind.
    Set<String> writtenChannelsAbove = writtenChannels, readChannelsAbove = readChannels;
    Map<String, Set<String>> substitutionChannelsAbove = getSubstitutionChannels();
    Set<String> hidden = analyseChannelSet(hiddenChanExp);
    writtenChannels = writtenChannelsAbove;
    readChannels = readChannelsAbove;
    setSubstitutionChannels(substitutionChannelsAbove);
    hiddenChannels.addAll(hidden);
    // The hidden channels are subtracted from the visible ones

    Node process = node.getProcess();
    process.apply(this);
    // Hiding removes only channels made visible inside this process. The outer ones are added back
    // afterwards, so a channel hidden here stays visible if it was visible outside. Example: outer
    // {a}, inner {b, c} and hidden {c} give {a, b}.
    visibleChannels.removeAll(hidden);
    // The previous values are added
    visibleChannels.addAll(visibleChannelsAbove);
    hiddenChannels.addAll(hiddenChannelsAbove);
  }

  /************************************************
   * View a ACspPrefixProcess node. This is what
   * allow to obtain the written or for channels
   *
   * @param node
   ************************************************/
  public void caseACspPrefixProcess(ACspPrefixProcess node) {
    // Obtain the event
    PEvent event = node.getEvent();
    // Obtain the communication elemebts
    LinkedList comm = ( (ACspEvent)node.getEvent()).getComunication();
    // The event is expected to be an ACspEvent.
    PHelp proc = node.getProcess();

    // Obtain the channel to wich it belongs
    String channel = ( (ACspEvent)event).getChannelName().toString();
    channel = channel.trim();


    // The channel is added to the list of visible channels (channels that do no hidden)
    visibleChannels.add(channel);


    // Get the iterator object of the communication object
    ListIterator commIter = comm.listIterator(0);
    // A bare event has no direction of its own, so the direction is taken from the process
    // directive. Without a directive the channel is recorded only as visible, whether or not it is
    // a bus.
    if (!commIter.hasNext()) {
      // The event does not have a communication object

      if (this.directives.containsProcChannelInOut(this.currentAnalysedProcess)) {
        // Get the lists of channels of the process directive with their respective operarions
        Hashtable channelInOut = this.directives.getProcChannelInOut(this.
            currentAnalysedProcess);

        // Verify if the channel is written or read
        if (!channelInOut.containsKey(channel)) {
          // A directive that omits a channel its process uses is an error.
          throw new UndefinedChannelInOutException(channel, currentAnalysedProcess);
        }

        String inOut = (String)channelInOut.get(channel);
        // A value other than A_READ or A_WRITE records the channel as neither read nor written.
        if (inOut.equals(HandelC.A_READ)) {
          // The channel is for channels
          readChannels.add(channel);
        }
        else if (inOut.equals(HandelC.A_WRITE)) {
          // The channel is written list
          writtenChannels.add(channel);
        }
      }

      else if (directives.getBuses().contains(channel)) {
        // Channels defined in the buses directive are ignored
        ;
      }
    }
    else {
      // The communication object may iterate over more than 1 object
      Object next = commIter.next();
      // Only the first communication element decides the direction; an input followed by outputs
      // counts as read.
      if (next instanceof ACspInputComunication) {
        readChannels.add(channel);
      }
      else if (next instanceof ACspOutputComunication) {
        writtenChannels.add(channel);
      }
    }

    // Processes the process of the prefix CSP operator.
    proc.apply(this);
  }


}
