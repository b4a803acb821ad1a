/*
 * Collects, per CSP process definition, the points where a process offers events on
 * multi-synchronous channels, and turns them into Handel-C declarations, client call code and
 * prototypes. Construction reads the parallelism analyser's sync table to find channels with more
 * than two partners and registers the tool's keywords. Traversal then records one client per
 * prefix on a multi-sync channel and one per external choice whose initials include such a
 * channel, keyed by the current definition name and the node's hash code. The getter methods later
 * read those records by the same key, so they only return data after the tree has been visited.
 */
package evrivo.visitors;

import evrivo.messages.HandelC;
import evrivo.util.ListUtil;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspAssert;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspExternalChoiceProcess;
import lmf.formula.csp.node.ACspPrefixProcess;
import lmf.formula.csp.node.ACspProcessDefinition;
import lmf.formula.csp.node.ACspType;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PEvent;
import lmf.formula.csp.node.PExpression;
import lmf.formula.csp.node.PType;

/**
 * It extracts the communications that belong to multi-synchronous events
 * that can happen.
 * It also counts how many of these events are guarded in an external choice.
 * The clients are then listed, each one represented by a list of three integers: the first is the number of multi-sync events, the second is the number of input events and the last is the number of output events.
 * For guarded events, every variant of a client with fewer events is listed as well.
 * Given the output of the method getListOfControls, we know the sizes of the multi-sync sets in the model.
 */
public class MultiSyncVisitor   extends ExtendedDepthFirstAdapter {
	//multi-sync clients of each process definition
	private Hashtable<String,List<MultiSyncClient>> /*csp process id*/multiSyncProc;
	
	//multi-sync channel names 
	private Set<String> multiSyncChan;
	
	//the largest communication type length of the multi-sync events
	private int largerCommInMultiSync;
	/**
	 * Widest communication type among non-multi-sync initials of a choice that also has a
	 * multi-sync initial; SYNC_TYPE counts as 1.
	 */
	private int largerCommInterrupt;

	//the largest number of branches of a multi-sync client
	private int largerClient;
	
	private ParallelismAnalyserVisitor parallelismAnalyser;
	
	private ChannelsVisitor channelsVisitor;
	
	private DatatypesVisitor types;
	
	/**
	 * Set by each process definition before its body is visited, so every client is filed under
	 * the enclosing definition.
	 */
	private String currentProcessDefinition;
	
	/**
	 * Created empty here and returned by getVersionsOfMSClients.
	 */
	private Hashtable<Integer,List<Integer>> versionsOfMSClients; 
	
	public MultiSyncVisitor(DatatypesVisitor types,
							ChannelsVisitor channelsVisitor,
							ParallelismAnalyserVisitor parallelismAnalyser){
		// The analyser must be assigned before initialise runs, because findMSyncChan reads its
		// sync table.
		this.types=types;
		this.channelsVisitor=channelsVisitor;
		this.parallelismAnalyser=parallelismAnalyser;
		
		initialise();
	}

	private void initialise() {
		largerClient=0;
		largerCommInMultiSync=0;
		largerCommInterrupt=0;
		currentProcessDefinition="";
		multiSyncProc=new Hashtable<String,List<MultiSyncClient>>();
		versionsOfMSClients=new Hashtable<Integer,List<Integer>>();
		
		findMSyncChan();
		
		// msKeywords is an instance field initialiser, so it is already filled when the
		// constructor body reaches this loop.
		if(!(multiSyncChan.isEmpty())){
			HandelC hcInstance = HandelC.getInstance();
			for (String keyword : msKeywords)
				hcInstance.addToolKeyword(keyword);
		}
	}
	
	/**
	 * Returns each distinct multi-sync set size, one candidate per channel: only the first sync
	 * set of each channel is sampled, and sizes of 2 or less (plain point-to-point) are dropped.
	 * For example, channels with first sets of size 3, 3 and 2 give [3].
	 */
	public List<Integer> getListOfControls(){
		Vector<Integer> controls = new Vector<Integer>();
		for (Enumeration<String> e =parallelismAnalyser.getRealSyncLUT().keys(); e.hasMoreElements();){
			String channel = e.nextElement();
			Set<Set<Integer>> syncs=parallelismAnalyser.getRealSyncLUT().get(channel);
			Iterator<Set<Integer>> syncIter = syncs.iterator();
			// next() assumes every channel in the table has at least one sync set.
			int card= syncIter.next().size();
			if (card>2)
				if(!controls.contains(card))
					controls.add(card);
		}
		return controls;
	}

	@Override
	public void caseACspProcessDefinition(ACspProcessDefinition node) {	
		setCurrentProcessDefinition(node.getName().toString().trim());
		PExpression expression = node.getExpression();	
		// Only the body is visited, so the name set just above stays current for every client
		// found inside it.
		expression.apply(this);
	}

	/**
	 * Se ci sono canali di multi-sync, 
	 * in caso affermativo non fa altro che aggiungere un record in multiSyncProc 
	 * per qel cliente attuale.
	 */
	@Override
	public void caseACspPrefixProcess(ACspPrefixProcess node) {		
		// The cast assumes every prefix event is an ACspEvent.
		PEvent event=node.getEvent();
		String channelName= ((ACspEvent)event).getChannelName().toString().trim();
		if(parallelismAnalyser.isMultiSyncChannel(channelName)){
			MultiSyncChannel msChannel = new MultiSyncChannel(channelName,ListUtil.clone(channelsVisitor.getChannelType(channelName)));
			// The hash code is the client's id; the lookup methods compare the id given by callers
			// with it.
			MultiSyncClient msClient = new MultiSyncClient(node.hashCode());
			
			msClient.addMSChan(msChannel);
			
			if(multiSyncProc.containsKey(currentProcessDefinition)){
				List<MultiSyncClient> msClients = multiSyncProc.get(currentProcessDefinition);
				msClients.add(msClient);
				// Re-putting the same list is redundant for a mutable Vector but keeps both
				// branches alike.
				multiSyncProc.put(currentProcessDefinition, msClients);
			}else{
				List<MultiSyncClient> msClients = new Vector<MultiSyncClient>();
				msClients.add(msClient);
				multiSyncProc.put(currentProcessDefinition, msClients);
			}
			
			// A prefix client has exactly one branch, so it only raises the maximum from 0 to 1.
			if(largerClient==0)
				largerClient=1;
			
			String commType=channelsVisitor.getChannelCommType(channelName);
			int commTypeLength=types.getTypeLength(commType);					
			if(largerCommInMultiSync<commTypeLength)
				largerCommInMultiSync=commTypeLength;
		}
		
		// The continuation is always visited, so later prefixes and choices in the same definition
		// add their own clients.
		node.getProcess().apply(this);
	}

	@Override
	public void caseACspExternalChoiceProcess(ACspExternalChoiceProcess node) {
		//If we are here means that the multi-sync or the interruption is 
		//after the choice oparator, then we must just check if in the 
		//ramifications of the current node, there are multi-sync
		//communication or interruption
		
		InitialsExtractorVisitor initialsExtractor= new InitialsExtractorVisitor();
		// The extractor collects the initial events of all branches, with each event's guard and
		// following process.
		node.apply(initialsExtractor);
		
		List keys=initialsExtractor.keyList();
		
		List<MultiSyncChannel> msChannels=new Vector<MultiSyncChannel>();
		List<AnyChannel> otherChannels=new Vector<AnyChannel>();
		
		int numbOf_MsChanWithGuard=0;
		int numbOf_InChanWithGuard=0;
		int numbOf_OutChanWithGuard=0;
		
		// This local shadows the field: it collects the widest type of this choice only and is
		// merged into the field just when a client is recorded.
		int largerCommInterrupt = 0;
		
		for( int i=0; i<keys.size(); i++){
			PEvent event = (PEvent)keys.get(i); 
			LinkedList comm=((ACspEvent)event).getComunication();
			((ACspEvent)event).getProjection();
	
			String channelName= ((ACspEvent)event).getChannelName().toString().trim();				
			
			if(parallelismAnalyser.isMultiSyncChannel(channelName)){
				MultiSyncChannel msChannel = new MultiSyncChannel(channelName,ListUtil.clone(channelsVisitor.getChannelType(channelName)));
				msChannels.add(msChannel);
				
				if (initialsExtractor.getGuard(event)!=null)
					numbOf_MsChanWithGuard++;
							
				String commType=channelsVisitor.getChannelCommType(channelName);					
				
				int commTypeLength;
				// A pure synchronisation carries no data, yet is given width 1 so it still counts.
				if(commType.equals(HandelC.SYNC_TYPE))
					commTypeLength = 1;
				else commTypeLength=types.getTypeLength(commType);
									
				if(largerCommInMultiSync<commTypeLength)
					largerCommInMultiSync=commTypeLength;
								
			}else{
				// Non-multi-sync initials are classified as read or write through the analyser,
				// using the Handel-C channel name and the communication list.
				String channel_name=HandelC.getInstance().getChannelName(channelName);
				String action=parallelismAnalyser.getCommunicationAction(currentProcessDefinition,channel_name,comm);
				AnyChannel otherChannel = new AnyChannel(channelName, action,ListUtil.clone(channelsVisitor.getChannelType(channelName)));
				otherChannels.add(otherChannel);
				
				// Guarded events whose action is neither read nor write are not counted.
				if (initialsExtractor.getGuard(event)!=null)
					if(action.equals(HandelC.A_READ))
						numbOf_InChanWithGuard++;
					else if (action.equals(HandelC.A_WRITE))
						numbOf_OutChanWithGuard++;
					
				String commType=channelsVisitor.getChannelCommType(channelName);					
				
				int commTypeLength;
				if(commType.equals(HandelC.SYNC_TYPE))
					commTypeLength = 1;
				else commTypeLength=types.getTypeLength(commType);
									
				if(largerCommInterrupt<commTypeLength)
					largerCommInterrupt=commTypeLength;
					
			}			
		}
		
		
		// A choice with no multi-sync initial records nothing; its other-channel counts and widths
		// are discarded.
		if((!msChannels.isEmpty())){
			MultiSyncClient msClient = new MultiSyncClient(node.hashCode());
			for(Iterator msC = msChannels.iterator(); msC.hasNext();){
				MultiSyncChannel chan = (MultiSyncChannel)msC.next();
				msClient.addMSChan(chan);
			}
			for(Iterator otC = otherChannels.iterator(); otC.hasNext();){
				AnyChannel chan = (AnyChannel)otC.next();
				msClient.addAnyChan(chan);
			}
			// Only choice clients get guard counts; prefix clients keep an empty guard list, which
			// getClients uses to skip variants.
			msClient.setGuards(numbOf_MsChanWithGuard, numbOf_InChanWithGuard, numbOf_OutChanWithGuard);

			
			if(multiSyncProc.containsKey(currentProcessDefinition)){
				List<MultiSyncClient> msClients = multiSyncProc.get(currentProcessDefinition);
				msClients.add(msClient);
				multiSyncProc.put(currentProcessDefinition, msClients);
			}else{
				List<MultiSyncClient> msClients = new Vector<MultiSyncClient>();
				msClients.add(msClient);
				multiSyncProc.put(currentProcessDefinition, msClients);
			}
			
			// keys.size() counts all initials, multi-sync or not.
			if(largerClient<keys.size())
				largerClient=keys.size();
			
			if(this.largerCommInterrupt<largerCommInterrupt)
				this.largerCommInterrupt=largerCommInterrupt;
		}
	
		// Visiting the process after each initial, rather than the children, keeps branch prefixes
		// from being recorded again as single prefix clients.
		for( int i=0; i< keys.size(); i++){
			PEvent event = (PEvent)keys.get(i);
			Node process = initialsExtractor.getProcess(event);
			process.apply(this);
		}		

	}
	
	/**
	 * Assertions are skipped so their process expressions add no clients.
	 */
	@Override
	public void caseACspAssert(ACspAssert node) {}
	  
	  /**
	   * Builds two Handel-C channel array declarations for a multi-sync channel: to_<chan> of
	   * sMessageValue and from_<chan> of sBoolValue, each with one dimension per projected type
	   * field and a last dimension sized by the channel's sync set.
	   */
	  public String getChannelDeclaration(String chan){
		  String arrayDecl = "";
			if (channelsVisitor.containsChannelType(chan)) {
				List channelType = channelsVisitor.getChannelType(chan);
				
				// For communication channels the last type element is left out of the dimensions.
				int sizeOfChannelType = (channelsVisitor.isCommChannel(chan)) ? channelType
						.size() - 1
						: channelType.size();

				if (channelsVisitor.isProjChannel(chan))
//					Usually this check clause is done for event, but when
//					generating the ANY value the expression data space 
//					type checks do not run.
					for (int i = 0; i < sizeOfChannelType; i++) {
						PType type = (PType) channelType.get(i);

						String nodeTypeName = ((ACspType) type).getName().getText().trim();

						String hcType = HandelC.getInstance().getHandelCTypeName(nodeTypeName);

						String typeCard = HandelC.getInstance().getCardVarOf(hcType);

						// Each field adds a dimension sized by the cardinality variable of its
						// Handel-C type, so a projection over two fields gives two dimensions.
						arrayDecl += HandelC.ARRAY_BEGIN;
						arrayDecl += typeCard;
						arrayDecl += HandelC.ARRAY_END;
					}			
			}
			
			// The chan argument is first mapped to its Handel-C name, the key of the sync table;
			// the lookup must succeed and hold a set.
			Set<Set<Integer>> sync_groups=parallelismAnalyser.getRealSyncLUT().get(HandelC.getInstance().getChannelName(chan));
			// The size of the first sync set is used as the number of partner ends.
			int numberOfChannels=sync_groups.iterator().next().size();
		
			String decl = HandelC.CHAN_DECL;
			decl += HandelC.SPACE;
			decl += "sMessageValue";
			decl += HandelC.SPACE;
			decl += "to_";
			decl += chan;
			decl += arrayDecl;	
			decl += HandelC.ARRAY_BEGIN;
			decl += numberOfChannels;
			decl += HandelC.ARRAY_END;
			decl += HandelC.END_COMMAND;
			decl += HandelC.CHAN_DECL;
			decl += HandelC.SPACE;
			decl += "sBoolValue";
			decl += HandelC.SPACE;
			decl += "from_";
			decl += chan;
			decl += arrayDecl;	
			decl += HandelC.ARRAY_BEGIN;
			decl += numberOfChannels;
			decl += HandelC.ARRAY_END;
			decl += HandelC.END_COMMAND;
			
			return decl;
			
		}
	  
	/**
	 * Lists the distinct client shapes as [multi-sync count, input count, output count]. For a
	 * guarded choice it also adds every shape with up to the guarded number of each kind removed,
	 * as long as at least one multi-sync channel remains. For example [2,1,0] with guards [1,1,0]
	 * adds [2,1,0], [2,0,0], [1,1,0] and [1,0,0].
	 */
	public List<List<Integer>> getClients() {
		List<List<Integer>> msClients = new Vector();
		for (Iterator procIter = multiSyncProc.keySet().iterator(); procIter.hasNext();) {
			String procId = (String) procIter.next();
			for (Iterator cl = multiSyncProc.get(procId).iterator(); cl.hasNext();) {
				MultiSyncClient client = (MultiSyncClient) cl.next();
				List<Integer> msClient = client.getCardinality();
				// contains compares list contents, so equal shapes from different processes appear
				// once.
				if (!msClients.contains(msClient))
					msClients.add(msClient);

				List<Integer> guards = client.getGuards();

				// Prefix clients never had setGuards called, so they contribute only their base
				// shape.
				if (!guards.isEmpty()) {
					int numbOf_MsChanWithGuard = guards.get(0);
					int numbOf_InChanWithGuard = guards.get(1);
					int numbOf_OutChanWithGuard = guards.get(2);

					for (int i = 0; i <= numbOf_MsChanWithGuard; i++)
						for (int j = 0; j <= numbOf_InChanWithGuard; j++)
							for (int k = 0; k <= numbOf_OutChanWithGuard; k++)
								if ((msClient.get(0) - i) > 0) {
									List ms = new Vector(3);
									ms.add(0, msClient.get(0) - i);
									ms.add(1, msClient.get(1) - j);
									ms.add(2, msClient.get(2) - k);
									if (!msClients.contains(ms))
										msClients.add(ms);
								}
				}
			}
		}
		return msClients;
	}
	  
	  /**
	   * Returns the multi-sync channel names of the client with this id in the given process, in
	   * the order added; unknown process or id gives an empty list.
	   */
	  public List<String> getMSChannels(String proc, int clientId) {
		  List<String> msChannels = new Vector<String>();
		  if(multiSyncProc.containsKey(proc)){			  	
			  for(Iterator cl = multiSyncProc.get(proc).iterator(); cl.hasNext();){				  
				  MultiSyncClient client=(MultiSyncClient)cl.next(); 
				  if(client.nodeId==clientId){
					  Iterator citerator = client.msChannels.iterator();
					  while(citerator.hasNext()){
						  MultiSyncChannel channel = (MultiSyncChannel)citerator.next();
						  msChannels.add(channel.name);
					  }
				  }
			  }
			  return msChannels;
		  }
		  return msChannels;
	  }
	  
	  /**
	   * Returns the names of read channels among the client's other channels; skipped entirely
	   * when the client counted no reads.
	   */
	  public List<String> getInputChannels(String proc, int clientId) {
		  List<String> inChannels = new Vector<String>();
		  if(multiSyncProc.containsKey(proc)){			  	
			  for(Iterator cl = multiSyncProc.get(proc).iterator(); cl.hasNext();){				  
				  MultiSyncClient client=(MultiSyncClient)cl.next();
				  if(client.nodeId==clientId){
					  if(client.otherChanIn>0){
						  Iterator citerator = client.otherChannels.iterator();
						  while(citerator.hasNext()){
							  AnyChannel channel = (AnyChannel)citerator.next();						  
							  if(channel.action.equals(HandelC.A_READ))
								  	inChannels.add(channel.name);				
						  }
					  }
				  }
			  }
			  return inChannels;
		  }
		  return inChannels;
	  }
	  
 /**
  * Same as getInputChannels for write actions.
  */
 public List<String> getOutputChannels(String proc, int clientId) {
		  List<String> outChannels = new Vector<String>();
		  if(multiSyncProc.containsKey(proc)){			  	
			  for(Iterator cl = multiSyncProc.get(proc).iterator(); cl.hasNext();){				  
				  MultiSyncClient client=(MultiSyncClient)cl.next(); 
				  if(client.nodeId==clientId){
					  if(client.otherChanOut>0){
						  Iterator citerator = client.otherChannels.iterator();
						  while(citerator.hasNext()){
							  AnyChannel channel = (AnyChannel)citerator.next();						  
							  if(channel.action.equals(HandelC.A_WRITE))
								  	outChannels.add(channel.name);
				  		}
					  }
				  }
			  }
			  return outChannels;
		  }
		  return outChannels;
	  }
	  
	/**
	 * Builds the Handel-C block for one client: declarations of the sync and interrupt structures,
	 * field assignments done in a par block, then a call to the MultiSyncClient_MxIxO function
	 * matching the client's shape. For 2 sync channels and 1 input the call is
	 * MultiSyncClient_2x1x0(seqOfSync, &seqOfInputNotSync, &value). Unknown process gives "",
	 * unknown id gives "".
	 */
	public String getHcClient2(String proc, int nodeId) {
		String hcCode = "";
		if (multiSyncProc.containsKey(proc)) {
			for (Iterator cl = multiSyncProc.get(proc).iterator(); cl
					.hasNext();) {
				MultiSyncClient client = (MultiSyncClient) cl
						.next();
				if (client.nodeId == nodeId) {
					String hcMSChannels = "";
					
					String hcInputChannels = "";
					
					String hcOutputChannels = "";
					
					Iterator citerator = client.msChannels.iterator();
					
					int countSync=0;
					
					while (citerator.hasNext()) {
						MultiSyncChannel msChan = (MultiSyncChannel) citerator.next();
						// The index suffix is added only when there are several sync channels,
						// matching the array form of the declaration below.
						String hcPrefix="seqOfSync" + (((client.msChannels.size())>1)?("["+countSync+"]"):"");
						hcMSChannels += hcPrefix + ".to_sync = to_"
								+ msChan.name + "; " + hcPrefix + ".from_sync = from_" + msChan.name + "; "+
								hcPrefix + ".id = MULTI_SYNC_ID_LUT["+"chan_"+msChan.name+"][BRANCH_ID]; "+hcPrefix+".channel = chan_"+msChan.name+"; ";
						
						countSync++;
					}	
					
					int countInput=0;
					int countOutput=0;
					// Prefix clients never create otherChannels, so an empty iterator stands in.
					citerator = (client.otherChannels == null) ? new Vector<AnyChannel>().iterator() : client.otherChannels.iterator();
					while(citerator.hasNext()){
						AnyChannel anyChan = (AnyChannel) citerator.next();
						
						if(anyChan.action.equals(HandelC.A_READ)){
							String hcPrefix="seqOfInputNotSync" + ((client.otherChanIn>1)?("["+countInput+"]"):"");
							hcInputChannels += hcPrefix+".interrupt = &"
									+ anyChan.name + "; ";
							countInput++;
						}else if(anyChan.action.equals(HandelC.A_WRITE)){
							String hcPrefix="seqOfOutputNotSync" + ((client.otherChanOut>1)?("["+countOutput+"]"):"");
							hcOutputChannels +=  hcPrefix + ".interrupt = &"
									+ anyChan.name + "; ";
							countOutput++;
						}
					}
					
					String hcDeclaration = "";
					
					hcDeclaration += "sChannelOfMultiSync seqOfSync " + ((client.msChannels.size()>1)?("["+client.msChannels.size()+"]"):"") + "; ";
					
					if(client.otherChanIn>0)
						hcDeclaration += "sInterruptOfMultiSync seqOfInputNotSync " + ((client.otherChanIn>1)? ("["+client.otherChanIn+"]"):"") + "; ";
					
					if(client.otherChanOut>0)
						hcDeclaration += "sInterruptOfMultiSync seqOfOutputNotSync " + ((client.otherChanOut>1)?("["+client.otherChanOut+"]"):"") + "; ";
					
					hcCode = hcDeclaration;	
					
					hcCode += "integer_MS_CLIENT id;";
					
					hcCode+="integer_value value;";
					
					hcCode += "par {" + hcMSChannels
							+ hcInputChannels + hcOutputChannels+"value = 0;}";
					
				
					// Arrays already decay to pointers, so & is only added when a structure is a
					// single value, mirroring the declarations above.
					hcCode+="id = MultiSyncClient_" + client.msChannels.size() + "x" + client.otherChanIn + "x" + client.otherChanOut + "(" + ((client.msChannels.size()>1)?"":"&") + "seqOfSync, " 
							+ (client.otherChanIn==1?"&":"") + ((client.otherChanIn>0)?"seqOfInputNotSync, ":"")
							+ (client.otherChanOut==1?"&":"")+ ((client.otherChanOut>0)?"seqOfOutputNotSync, ":"")
							+ "&value);";	
				}
			}
			return hcCode;
		}
		return "";
	}

	/**
	 * A channel counts as multi-sync if any of its sync sets has more than two members; the table
	 * key is mapped back to the channel name before it is stored.
	 */
	private void findMSyncChan(){
		multiSyncChan= new HashSet<String>();
		for(Iterator CS = (parallelismAnalyser.getRealSyncLUT().keySet()).iterator(); CS.hasNext(); ){
			String channel_name = (String)CS.next();
			for(Iterator sets=parallelismAnalyser.getRealSyncLUT().get(channel_name).iterator(); sets.hasNext(); ){
				Set<Integer> syncSet=(Set<Integer>)sets.next();
				if(syncSet.size()>2){
					multiSyncChan.add(HandelC.getInstance().getChannel(channel_name));
				}
			}
		}
	}
	  
	public Set<String> getMultiSyncChannels() {
		return multiSyncChan;
	}
	
	/**
	 * Largest sync set over all channels and all sets, or 0 for an empty table.
	 */
	public int getLargerMultiSyncSet(){
		int larger=0;
		for(Enumeration<String> e=parallelismAnalyser.getRealSyncLUT().keys(); e.hasMoreElements();){
			String channel = e.nextElement();
			Set<Set<Integer>> syncs = parallelismAnalyser.getRealSyncLUT().get(channel);
			for(Iterator<Set<Integer>> s = syncs.iterator(); s.hasNext();){
				Set<Integer> sync =s.next(); 
				int size = sync.size();
				if(size>larger){
					larger=size;
				}
			}			
		}
		return larger;
	}

	
	/**
	 * One inline prototype per shape from getClients, named like the calls built by getHcClient2
	 * and taking interrupt parameters only when their count is above zero.
	 */
	public List<String> getHcClientsPrototypes(){
		List<String> prototypes = new Vector<String>();
		
		String prototype = "";
		
		for(List<Integer> client: getClients()){
			if(client.size()==3){
				int syncCard=client.get(0);
				int cardMSInterruptIn = client.get(1);
				int cardMSInterruptOut = client.get(2);
				
				prototype = "inline integer_MS_CLIENT " +
						"MultiSyncClient"+HandelC.UNDERSCORE +syncCard + "x" + cardMSInterruptIn + "x" + cardMSInterruptOut +"(" +
									"psChannelOfMultiSync seqOfSync," +
									((cardMSInterruptIn>0)?"psInterruptOfMultiSync seqOfInputNotSync,":"") +
								((cardMSInterruptOut>0)?"psInterruptOfMultiSync seqOfOutputNotSync,":"") +
									"MSYNC_VALUE * value)";
				prototypes.add(prototype + HandelC.END_COMMAND);
			}
		}
		
		return prototypes;
	}
	
	/**
	 * A non-multi-sync initial of a choice client, with its read or write action.
	 */
	private class AnyChannel{
		private String  name;
		private String action;
		private List<String> type;
		
		public AnyChannel(String name, String action, List<String> type){
			this.name=name;
			this.action=action;
			this.type=type;
		}
	}
	
	private class MultiSyncChannel{
		private String name;
		private List<String> type;
		
		public MultiSyncChannel(String name, List<String> type){
			this.name=name;
			this.type=type;
		}
	}

	
	/**
	 * One recorded client: its multi-sync channels, other channels with read and write counts, and
	 * guard counts in order multi-sync, input, output.
	 */
	private class MultiSyncClient{
		private List<MultiSyncChannel> msChannels;
		private List<AnyChannel> otherChannels;
		private int nodeId;
		private List<Integer> guards;
		private int otherChanIn;
		private int otherChanOut;
		
		public MultiSyncClient(int nodeId){
			this.nodeId=nodeId;
			this.otherChanIn=0;
			this.otherChanOut=0;
			this.guards=new Vector<Integer>(3);
		}
	
		public void addMSChan(MultiSyncChannel chan){
			// The list is created lazily; every client gets at least one multi-sync channel right
			// after construction, so getCardinality can use it.
			if(msChannels==null)
				msChannels= new Vector<MultiSyncChannel>();
			msChannels.add(chan);
		}
		
		public void addAnyChan(AnyChannel chan){
			if(otherChannels==null)
				otherChannels=new Vector<AnyChannel>();
			
			// Actions other than read or write are stored but counted in neither total.
			if(chan.action.equals(HandelC.A_WRITE))
				otherChanOut++;
			else if(chan.action.equals(HandelC.A_READ))
				otherChanIn++;
			
			otherChannels.add(chan);
		}
		
		/**
		 * Called once per choice client; a second call would append a further three values.
		 */
		public void setGuards(int ms, int in, int out){
			guards.add(0, ms);
			guards.add(1, in);
			guards.add(2, out);	
		}
		
		public List<Integer> getGuards(){
			return guards;
		}
		
		/**
		 * Gives the shape used as a key by getClients and the prototypes, for example [2,1,0].
		 */
		public List<Integer> getCardinality(){
			List<Integer> cardinality=new Vector<Integer>();
			
			cardinality.add(msChannels.size());
			cardinality.add(otherChanIn);
			cardinality.add(otherChanOut);
			
			return cardinality;
		}
	}
	
	/**
	 * Names registered with HandelC as tool keywords whenever any multi-sync channel exists.
	 */
	private final String[] msKeywords = {
			"bits_of_MSYNC_ID",
			"MSYNC_ID",
			"integer_message",
			"integer_value",
			"MSYNC_VALUE",
			"MSYNC_INTR_VALUE",
			"integer_MS_CLIENT",
			"MessageValue",
			"sMessageValue",
			"M",
			"MV",
			"BoolValue",
			"sBoolValue",
			"B",
			"BV",
			"ChannelOfMultiSync",
			"sChannelOfMultiSync",
			"psChannelOfMultiSync",
			"InterruptOfMultiSync",
			"sInterruptOfMultiSync",
			"psInterruptOfMultiSync",
			"FLIP",
			"endSystem"
	};

	public int getLargerClient() {
		return largerClient;
	}
	

	public int getLargerCommInMultiSync() {
		return largerCommInMultiSync;
	}
	
	public int getLargerCommInterrupt() {
		return largerCommInterrupt;
	}
	
	/**
	 * The node argument is not read; the same map is returned whatever node is given.
	 */
	public Hashtable<Integer, List<Integer>> getVersionsOfMSClients(Node node){
		return this.versionsOfMSClients;
	}
	
	private void setCurrentProcessDefinition(String s){
		currentProcessDefinition=s;
	}

}
