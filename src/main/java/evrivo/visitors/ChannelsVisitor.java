package evrivo.visitors;

import evrivo.exception.AbstractDefinitionException;
import evrivo.exception.UnsupportedConstructorException;
import evrivo.messages.HandelC;
import evrivo.messages.Messenger;
import evrivo.util.CspUtil;
import evrivo.util.ListUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspAbstractDefinition;
import lmf.formula.csp.node.ACspAbstractType;
import lmf.formula.csp.node.ACspAssert;
import lmf.formula.csp.node.ACspChannel;
import lmf.formula.csp.node.ACspChannelDefinition;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspInputComunication;
import lmf.formula.csp.node.ACspOutputComunication;
import lmf.formula.csp.node.ACspPrefixProcess;
import lmf.formula.csp.node.ACspProcessDefinition;
import lmf.formula.csp.node.ACspSetType;
import lmf.formula.csp.node.ACspTupleType;
import lmf.formula.csp.node.ACspType;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PChannelList;
import lmf.formula.csp.node.PEvent;
import lmf.formula.csp.node.PExpression;
import lmf.formula.csp.node.PHelp;
import lmf.formula.csp.node.PType;
import lmf.formula.csp.node.PTypeSpecifier;

import mathCollection.HashMathSet;
import mathCollection.MathSet;

/**
 * Verifica as declarações de canais, extraindo suas informações.
 */
public class ChannelsVisitor extends ExtendedDepthFirstAdapter {
	/** Visitor encarregado das diretivas */
	private DirectivesVisitor directives;

	/** Visitor encarregado dos tipos */
	private DatatypesVisitor types;
	
	/** Visitor encarregado das constantes e funções. */
	private ConstantsAndFunctionsVisitor constants;

	/** Tabla que mantém o mapeamento entre identificador de canal e a lista de nós de tipos associada. */
	private Hashtable channelTypesMap;

	/** Lista de canais usados com projeção */
	private List projChannels;

	/** Lista de canais usados com comunicação */
	private List commChannels;
	
	/**
	 * Indica que está declarando nomes de canais.
	 */ 
	private boolean checkingChannelNames;
	
	/**
	 * Lista contendo a lista de nomes de canais.
	 */ 
	private List channelNames;

	/**
	 * Indica que está declarando tipos de canais.
	 */ 
	private boolean checkingChannelTypes;

	/**
	 * Guarda a cardinalidade do tipo em HandelC para os canais que possuem estes tipos.
	 */ 
	private String typeCard;
	
	/**
	 * Guarda o tipo em HandelC para os canais que possuem estes tipos.
	 */ 
	private String typeHandelC;

	/**
	 * Lista contendo a lista de tipos de canais.
	 */ 
	private List channelTypes;

	private List<String> channels;

	private MathSet inputBuses;
	private MathSet outputBuses;
	private MathSet projectionBuses;

	/**
	 * Tabela contendo como chave o nome dos processo e como valor uma lista os canais usados neles.
	 */
	private Hashtable<String, List<String>> processChannels;
	
	/** Nome do processo atual */
	private String currentProcess;

	/** Prefixo atual. */
	ACspPrefixProcess currentPrefix;

	/** Declaração de canais atual. */
	private ACspChannelDefinition currentChannelDefinition;

	/**
	 * Inicializa todas as estruturas de dados inerentes a este visitor.
	 * 
	 * @param directives Um visitor para analisar as diretivas.
	 */
	public ChannelsVisitor(DirectivesVisitor directives, DatatypesVisitor types, ConstantsAndFunctionsVisitor constants) {
		this.directives = directives;
		this.types = types;
		this.constants = constants;
		
		processChannels = new Hashtable<String, List<String>>();
		channelTypesMap = new Hashtable();

		commChannels = new Vector();
		projChannels = new Vector();

		typeCard = "";
		typeHandelC = "";
		
		inputBuses = new HashMathSet();
		outputBuses = new HashMathSet();
		projectionBuses = new HashMathSet();
	}

	/**
	 * Retorna a lista de canais declarados, <i>exceto barramentos</i>.
	 * 
	 * @return Lista de canais declarados
	 */
	public List<String> getChannels() {
		// The list is built once and cached, so channels declared after the first call never
		// appear. Buses named in the directives are left out.
		if (channels==null) {
			channels = new Vector<String>();
			
			Iterator iterator = channelTypesMap.keySet().iterator();
			while (iterator.hasNext()) {
				String channel  = (String)iterator.next();
				if (!directives.getBuses().contains(channel)) {
					channels.add(channel);
				}
			}
		}

		return channels;
	}
	
	/**
	 * Retorna a lista de canais no formato nativo.
	 * @return A lista.
	 */
	public List<String> getChannelNames() {
		// The order follows the keys of the Hashtable, which is not the declaration order.
		List<String> channels = getChannels();
		List names = new Vector<String>();
		
		for (int i = 0; i < channels.size(); i++) {
			names.add(HandelC.getInstance().getChannelName(channels.get(i)));
		}
		
		return names;
	}

	/**
	 * Lista com os canais usados com projeção.
	 * 
	 * @return A lista de canais usados com projeção.
	 */
	public List getProjChannels() {
		return projChannels;
	}

	/**
	 * Informa se um canal é usado com comunicação. 
	 * 
	 * @param ch
	 *            Canal em questão.
	 * @return <code>true</code> se for, <code>false</code> caso contrário.
	 */
	public boolean isCommChannel(String ch) {
		return commChannels.contains(ch);
	}

	/**
	 * Informa se um canal é usado com projeção.
	 * 
	 * @param ch
	 *            O canal em questão.
	 * @return <code>true</code> se for, <code>false</code> caso contrário.
	 */
	public boolean isProjChannel(String ch) {
		return projChannels.contains(ch);
	}

	/**
	 * Retorna a lista de barramentos de entrada declarados.
	 * 
	 * @return Lista de barramentos de entrada.
	 */
	public MathSet getInputBuses() {
		return inputBuses;
	}

	/**
	 * Retorna a lista de barramentos de saída declarados.
	 * 
	 * @return Lista de barramentos de saída.
	 */
	public MathSet getOutputBuses() {
		return outputBuses;
	}
	
	/**
	 * Retorna a lista de barramentos usados em projeção.
	 * 
	 * @return Lista de barramentos usados em projeção.
	 */
	public MathSet getProjectionBuses() {
		return projectionBuses;
	}

	/**
	 * Retorna a lista de barramentos declarados.
	 * 
	 * @return Lista de barramentos declarados.
	 */
	public MathSet getBuses() {
		// Projection-only buses are not included.
		return getInputBuses().union(getOutputBuses());
	}
	
	public void caseACspProcessDefinition(ACspProcessDefinition node) {

		PExpression expression = node.getExpression();
		currentProcess = node.getName().getText().trim();
		expression.apply(this);
	}

	/**
	 * Não processa definições abstratas.
	 * @throws AbstractDefinitionException
	 */
	public void caseACspAbstractDefinition(ACspAbstractDefinition node) {
		System.out.println("caseACspAbstractDefinition:: " + node);
		// Abstract definitions are always rejected; the node is printed before the exception.
		throw new AbstractDefinitionException();
	}

	/*
	 * Canais
	 */
	/** Processa a definição de canais, verificando o tipo do canal. */
	public void caseACspChannelDefinition(ACspChannelDefinition node) {
		currentChannelDefinition = node;
		PChannelList channels = node.getChannelList();
		PTypeSpecifier type = node.getTypeSpecifier();
		List channelNameList = new Vector();
		
		// Verifica os nomes dos canais.
		checkingChannelNames = true;
		channelNames = new Vector();
		channels.apply(this);
		channelNameList = channelNames;
		checkingChannelNames = false;
		
		// Verifica os tipos dos canais.
		checkingChannelTypes = true;
		// A fresh list is made per definition so entries of earlier declarations are not changed.
		// With no type specifier it stays empty, which later yields a sync channel.
		channelTypes = new Vector();
		if (type != null)
			type.apply(this);
		checkingChannelTypes = false;
		
		for (int i = 0; i < channelNameList.size(); ++i) {
			// Every name in one declaration is mapped to the same channelTypes list instance, so
			// changing the list for one channel changes it for all its siblings.
			channelTypesMap.put(channelNameList.get(i), channelTypes);

		}
	}

	/** Processa o nome de um canal.
	 * Guarda o nome do canal atual em uma lista para associar
	 * à lista de tipos que estão sendo resolvidos.
	 */
	public void caseACspChannel(ACspChannel node) {
		channelNames.add(node.getName().toString().trim());
	}

	/**
	 * Processa o tipo de um canal.
	 */ 
	public void caseACspType(ACspType node) {
		String nodeTypeName = node.getName().getText().trim();
		String typeName = nodeTypeName;
		
		// Pega o nome do tipo.
		if (HandelC.getInstance().isSetType(typeName)) 
			typeName = HandelC.getInstance().getSetType(typeName);

		if (checkingChannelTypes) {

			// Verifica se o tipo é um booleano ou um inteiro ou algum tipo de de
			// dentro das declarações de tipos, do contrário é alguma
			// constante/função que devem ser resolvidas.
			if (typeName.equals(CspUtil.getBoolType()) ||
					typeName.equals(CspUtil.getIntType()) ||
					types.isDatatype(typeName)) 
			{
				channelTypes.add(node);

			} else if (constants.containsConstant(typeName)) {
				// A constant used as a type is not added directly; its definition is handed to
				// MaximalTypesInferenceVisitor together with this visitor.
				Node constantDefinition = constants.getConstantsDefinitions(typeName);
				MaximalTypesInferenceVisitor.applyToMaximalType(this, constantDefinition);
			}
		}
		//se a checkingChannelTypes for false esta tb é verdadeira
		setHcType(nodeTypeName);
	}
	
	/** Infering type */
	public void caseACspAbstractType(ACspAbstractType node) {
		if (checkingChannelTypes) {
			MaximalTypesInferenceVisitor.applyToMaximalType(this, node);
		}
	}
	
	/** Infering type */
	public void caseACspSetType(ACspSetType node) {
		if (checkingChannelTypes) {
			MaximalTypesInferenceVisitor.applyToMaximalType(this, node);
		}
	}

	/** Guarda o tipo do canal. */ 
	private void setHcType(String typeName) {
		String hcType = HandelC.getInstance().getHandelCTypeName(typeName);
		typeCard = HandelC.getInstance().getCardVarOf(hcType);
		this.typeHandelC = hcType;
	}

	/**
	 * Tipos x-tupla não geram CHANs, portanto não são aceitos.
	 * 
	 * @throws UnsupportedConstructorException
	 *             Esta construção não é aceita.
	 */
	public void caseACspTupleType(ACspTupleType node) {
		// Tuple types are only rejected in a channel declaration; elsewhere they are ignored.
		if(checkingChannelTypes)
			throw new UnsupportedConstructorException(Messenger.INVALID_TYPE_REFERENCE, 
				currentChannelDefinition.toString());
	}	

	
	/** Processa um prefixo para saber o modo de uso dos canais. */
	public void caseACspPrefixProcess(ACspPrefixProcess node) {
		
		currentPrefix = node;
		
		PEvent event = node.getEvent();
		// The event is assumed to be an ACspEvent and its communication list non-null; other event
		// kinds fail with a ClassCastException.
		LinkedList comm = ((ACspEvent) event).getComunication();
		PHelp proc = node.getProcess();
		LinkedList projection = ((ACspEvent) event).getProjection();
		String channelName = ((ACspEvent) event).getChannelName().toString().trim();

		// A non-null projection marks a projection channel even when empty, but a bus counts as a
		// projection bus only with at least one projection.
		if (projection != null) {
			if (!projChannels.contains(channelName)) {
				projChannels.add(channelName);
			}
			
			if (directives.getBuses().contains(channelName) && projection.size()>0) {
				getProjectionBuses().add(channelName);
			}
		}

		ListIterator iterator = comm.listIterator(0);
		while (iterator.hasNext()) {

			Object next = iterator.next();
			// Each input or output field marks the channel. A bus may land in both the input and
			// output sets if both directions appear.
			if (next instanceof ACspInputComunication || next instanceof ACspOutputComunication) {
				if (!commChannels.contains(channelName)) {
					commChannels.add(channelName);
				}

				if (directives.getBuses().contains(channelName)) {
					if (next instanceof ACspInputComunication) {
						getInputBuses().add(channelName);
					}
					if (next instanceof ACspOutputComunication) {
						getOutputBuses().add(channelName);
					}
				}

			}
		}

		// currentProcess comes from the enclosing process definition; Hashtable rejects a null
		// key, so prefixes outside a process definition fail here.
		if (processChannels.containsKey(currentProcess)) {
			List<String> channelList = processChannels.get(currentProcess);
			if (!channelList.contains(channelName)) {
				channelList.add(channelName);
				processChannels.put(currentProcess, channelList);
			}
		} else {
			List<String> channelList = new Vector<String>();
			channelList.add(channelName);
			processChannels.put(currentProcess, channelList);
		}

		proc.apply(this);
	}
	
	/**
	 * Retorna a dimensão do array do canal.
	 * @param channelName Nome do canal
	 * @return A dimensão.
	 */
	private int getArrayDimension(String channelName) {
		// For a communication channel the last type is the data type, not an index. For channel c
		// : A.B.T the dimension is 2 if c communicates, else 3. The channel must have a type
		// entry, or the null list fails here.
		int size = getChannelType(channelName).size(); 
		if (size>0 && isCommChannel(channelName)) {
			size = size -1;
		}
		return size; 
	}
	
	/**
	 * Informa se existe um tipo associado a este canal.
	 * @param channelName Nome do canal a ser veeificado.
	 * @return <code>true</code> se houver, <code>false</code> caso contrario.
	 */
	public boolean containsChannelType(String channelName) {
		return (channelTypesMap.containsKey(channelName));
	}
	
	/**
	 * Retorna o tipo do canal declarado em sua declaração.
	 * @param channelName Nome do canal que se deseja o tipo.
	 * @return Tipo do canal.
	 */
	public List getChannelType(String channelName) {
		return (List)channelTypesMap.get(channelName);
	}

	public String getChannelCommType(String chan) {
		String commType = "";
		List types = getChannelType(chan);
		int arrayDim = getArrayDimension(chan);
		// When every type is an array index, the channel carries no data and is declared as sync.
		// Otherwise the last type node is applied only to refresh typeHandelC.
		if (types.size()== arrayDim) {
			commType = HandelC.SYNC_TYPE;
		} else {
			PType type = (PType)ListUtil.last(types);
			type.apply(this);
			commType = typeHandelC;
		}
		return commType;
	}
	
	public String getChannelDeclaration(String chan) {

		String decl = "";
		decl = decl + HandelC.CHAN_DECL + HandelC.SPACE;

		// An undeclared channel yields only the CHAN keyword and a space.
		if (containsChannelType(chan)) {
			List types = getChannelType(chan);
			int arrayDim = getArrayDimension(chan);
			if (types.size()== arrayDim) {
				decl = decl + HandelC.SYNC_TYPE;
			} else {
				decl = decl + getChannelCommType(chan);
			}
			decl = decl + HandelC.SPACE + chan;
			// Array brackets are only emitted for projection channels. Each index type is applied
			// so typeCard holds its cardinality; this overwrites the fields set by
			// getChannelCommType above.
			if (isProjChannel(chan)) {
				for (int i=0; i<arrayDim; i++) {
					PType type = (PType)types.get(i);
					decl = decl + HandelC.ARRAY_BEGIN;
					type.apply(this);
					decl = decl + typeCard;
					decl = decl + HandelC.ARRAY_END;
				}
			}
		}

		
		return decl;
	}


	public String getBusVarDeclaration(String bus) {
		String decl = "";
		String busVarName = "";
		// Any bus not used for input, including one never used at all, gets the output variable
		// name.
		if (inputBuses.contains(bus)) {
			busVarName = HandelC.getInstance().getInBusVarName(bus);
		} else {
			busVarName = HandelC.getInstance().getOutBusVarName(bus);
		}

		if (containsChannelType(bus)) {
			List types = getChannelType(bus);
			// The type text is added only when the bus has exactly one type; otherwise the
			// declaration starts with a space and the name.
			if (types.size()==1) {
				decl = decl + getChannelCommType(bus);
			}
			decl = decl + HandelC.SPACE + busVarName;
		} 

		return decl;
	}

	public String getBusInterfaceDeclaration(String bus) {
		String type = "";
		if (containsChannelType(bus)) {
			List types = getChannelType(bus);
			// The type stays empty unless the bus has one type and is used as input or output, so
			// a projection-only bus gets no type.
			if (types.size()==1 && getBuses().contains(bus)) {
				type = getChannelCommType(bus);
			}
		}
		
		String decl = "";
		if (inputBuses.contains(bus)) {
			decl = getInBusInterfaceDeclaration(bus, type);
		} else {
			decl = getOutBusInterfaceDeclaration(bus, type);
		}
		return decl;
		
	}
	
	public String getInBusInterfaceDeclaration(String bus, String type) {
		return HandelC.INTERFACE + HandelC.SPACE + HandelC.BUS_IN 
							+ HandelC.PAR_BEGIN + type + HandelC.SPACE 
							+ HandelC.getInstance().getBusArgName(bus) + HandelC.PAR_END
							+ HandelC.SPACE + HandelC.getInstance().getInBusMethodName(bus) 
							+ HandelC.PAR_BEGIN + HandelC.PAR_END 
							+ HandelC.SPACE + HandelC.WITH + HandelC.SPACE
							+ HandelC.BLOCK_BEGIN + HandelC.DATA
							+ HandelC.ASSIGNMENT + HandelC.BLOCK_BEGIN	+ getBusPinNamesDecl(bus, type) 
							+ HandelC.BLOCK_END + HandelC.BLOCK_END;
	}

	public String getOutBusInterfaceDeclaration(String bus, String type) {
		return HandelC.INTERFACE + HandelC.SPACE + HandelC.BUS_OUT 
							+ HandelC.PAR_BEGIN + HandelC.PAR_END 
							+ HandelC.SPACE + HandelC.getInstance().getOutBusMethodName(bus)
							+ HandelC.PAR_BEGIN + type + HandelC.SPACE 
							+ HandelC.OUTPORT + HandelC.ASSIGNMENT 
							+ HandelC.getInstance().getOutBusVarName(bus) + HandelC.PAR_END
							+ HandelC.SPACE + HandelC.WITH + HandelC.SPACE 
							+ HandelC.BLOCK_BEGIN + HandelC.DATA
							+ HandelC.ASSIGNMENT + HandelC.BLOCK_BEGIN	+ getBusPinNamesDecl(bus, type)
							+ HandelC.BLOCK_END + HandelC.BLOCK_END;
	}
	
	public String getBusPinNamesDecl(String bus, String type) {

		int length = types.getTypeLength(type);
		
		String decl = "";
		// Pins run from the highest index down to 1. A length of 3 gives pin 3, pin 2, pin 1
		// separated by SEP_ARGUMENTS. A length of 1 or less gives pin 1 alone.
		for (int i=length; i>1; i--) {
			decl = decl + "\"" + HandelC.getInstance().getBusPinName(bus,i) + "\"" + HandelC.SEP_ARGUMENTS;
		}
		decl = decl + "\"" + HandelC.getInstance().getBusPinName(bus,1) + "\"";
		
		return decl;
	}
	

	public String getBusSimulationDeclaration(String bus) {
		String type = "";
		if (containsChannelType(bus)) {
			List types = getChannelType(bus);
			if (types.size()==1 && getBuses().contains(bus)) {
				type = getChannelCommType(bus);
			}
		}
		
		String decl = "";
		if (inputBuses.contains(bus)) {
			decl = getInBusSimulationDeclaration(bus, type);
		} else {
			decl = getOutBusSimulationDeclaration(bus, type);
		}
		return decl;

	}
	
	public String getInBusSimulationDeclaration( String bus, String type) {
		return HandelC.CHANIN + HandelC.SPACE + type + HandelC.SPACE
								+ "simulate_" +  bus + HandelC.SPACE + HandelC.WITH 
								+ HandelC.SPACE + HandelC.BLOCK_BEGIN + "infile" + HandelC.SPACE 
								+ HandelC.ASSIGNMENT + HandelC.SPACE + "\"" + bus + ".txt\"" 
								+ HandelC.BLOCK_END;
	}
	
	public String getOutBusSimulationDeclaration( String bus, String type) {
		return HandelC.CHANOUT + HandelC.SPACE + type + HandelC.SPACE
								+ "simulate_" +  bus + HandelC.SPACE + HandelC.WITH 
								+ HandelC.SPACE	+ HandelC.BLOCK_BEGIN + "outfile" + HandelC.SPACE
								+ HandelC.ASSIGNMENT + HandelC.SPACE + "\"" + bus + ".txt\"" 
								+ HandelC.BLOCK_END;
	}
	

	public Hashtable<String, List<String>> getProcessChannels() {
		// The live table is returned, so callers' changes affect this visitor.
		return processChannels;
	}

	/**
	 * É ignorado pelo visitor.
	 */
	public void caseACspAssert(ACspAssert node) {
		// Returning without visiting children keeps assertions from registering channel usage.
		return;
	}

	public void insertCommChannel(String channel) {
		// Unlike the prefix handler, this does not check for duplicates, so the list can hold a
		// channel twice.
		commChannels.add(channel);
	}

	public void insertProjChannel(String channel) {
		projChannels.add(channel);
	}

}
