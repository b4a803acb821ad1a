package evrivo.visitors;

import evrivo.exception.CouldNotInferTypeException;
import evrivo.messages.HandelC;
import evrivo.messages.Messenger;

import java.io.PushbackReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.lexer.Lexer;
import lmf.formula.csp.node.ACspBaseReplicatedHelp;
import lmf.formula.csp.node.ACspCollectionElement;
import lmf.formula.csp.node.ACspLetExpr;
import lmf.formula.csp.node.ACspPrefixProcess;
import lmf.formula.csp.node.ACspProductionsSet;
import lmf.formula.csp.node.ACspRenamingProcess;
import lmf.formula.csp.node.ACspSubstitution;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PDefinitionList;
import lmf.formula.csp.node.PEvent;
import lmf.formula.csp.node.PExpression;
import lmf.formula.csp.node.PHelp;
import lmf.formula.csp.node.PReplicatedProcess;
import lmf.formula.csp.node.Start;
import lmf.formula.csp.parser.Parser;
import lmf.formula.csp.type.CspIntType;
import lmf.formula.csp.type.CspType;
import lmf.formula.csp.type.CspUnknownType;

public class ProcessesTranslatorVisitor extends ExpressionsVisitor {
	
	private ParallelismAnalyserVisitor parallelismAnalyser;

	private Hashtable<String,Stack<String>> inputVarTypes;
	private Boolean useBranchIds;
	
	//Parametros para manejar el método caseACspRenamingProcess
	private boolean isRenaming; //Indicará si estamos actualmente en un renaming
	private Hashtable<String,List<String>> currentSubstitutionList; 
	
	//Parámetros para manejar el método caseACspLetExpr
	private boolean hasLetDefinition;
	public List<PDefinitionList> definitionInLet;
	
	// CREACIÓN DE LA FUNCIÓN PRINCIPAL
	private void declareMainFunction(PExpression expression){
		//SI SE TRATA DE UNA DECLARACIÓN MULTISINC
		if (parallelismAnalyser.isMultiSync()){
			//Declaro los Managers
			declareMultiSyncManagers(expression);
			
			//Declaro la función principal
			hcCode += HandelC.getInstance().generateComment(Messenger.MAIN_DECLARATION);
			hcCode += HandelC.VOID + HandelC.SPACE + HandelC.MAIN + HandelC.PAR_BEGIN + HandelC.PAR_END + HandelC.BLOCK_BEGIN;
			// In the multisync case, main only runs the two managers in parallel and translates no
			// body.
			hcCode += HandelC.PARALLEL + HandelC.BLOCK_BEGIN;
			hcCode+="processManagerMultiSync"+ HandelC.PAR_BEGIN + HandelC.PAR_END + HandelC.END_COMMAND;
			hcCode+="controllersManager"+HandelC.PAR_BEGIN + HandelC.PAR_END + HandelC.END_COMMAND; 
			hcCode+= HandelC.BLOCK_END;
			hcCode+=HandelC.BLOCK_END;
		}
		//SI NO SE TRATA DE UNA DECLARACIÓN MULTISINC
		else {
			//declaro la función principal
			hcCode += HandelC.getInstance().generateComment(Messenger.MAIN_DECLARATION);
			hcCode += HandelC.VOID + HandelC.SPACE + HandelC.MAIN + HandelC.PAR_BEGIN + HandelC.PAR_END + HandelC.BLOCK_BEGIN;
			
			//defino el nombre del proceso que asumo es main 
			setCurrentDefinition(HandelC.MAINP); 
			
			//Inicializo un puntero a las sucursales con "branch_id:=0"
			if (this.useBranchIds){
				 hcCode += HandelC.BRANCH + HandelC.SPACE + HandelC.BRANCH_ID+HandelC.END_COMMAND;
				 hcCode += HandelC.BRANCH_ID+ HandelC.SPACE + HandelC.ASSIGNMENT + HandelC.SPACE + HandelC.MATH_ZERO + HandelC.END_COMMAND;
			}
					
			//transformo el resto del código
			expression.apply(this);
			hcCode += HandelC.BLOCK_END;
		}
	}

	/**
	 * 	
	 *  HELPERS METHODS
	 * 
	 * */ 
	
	//Este método se usa para conseguir broadcast, input, output de un canal
	private String getChannelAction(InitialsExtractorVisitor initials, String channel, String definition){
		
		LinkedList comm = initials.getCommunication(channel);
		String channel_name = HandelC.getInstance().getChannelName(channel);
		
		String action = parallelismAnalyser.getCommunicationAction(definition, channel_name, comm);
			
		return action;
	}
	

	/**
	 * Returns the reference to BranchID in the correct branch
	 * */
	private String getBranchReference(Node node) {
		return 	HandelC.BRANCH_ID+HandelC.MATH_SUM+parallelismAnalyser.getNodeBranchId(node);
	}
	

	/**
	 * CSP SYSTEM
	 */
	@Override
	public void caseACspProductionsSet(ACspProductionsSet node){
	}
	
	/**
	 * CSP SET COLLECTION ELEMENT
	 */
	@Override
	public void caseACspCollectionElement(ACspCollectionElement node){
		MaximalTypesInferenceVisitor inference = new MaximalTypesInferenceVisitor();
		
		node.apply(inference);
		
		CspType type = inference.getType();
		boolean isInteger = false;
		String hcType = "";
		String name = node.toString().trim();
		
		// When inference gives no type, the name is looked up first as an input variable (the top
		// of its stack, meaning the most recent binding) and then as an argument of the current
		// process. If both lookups fail, translation stops with an exception.
		if (type instanceof CspUnknownType){
			if (inputVarTypes.containsKey(name)){
				hcType = inputVarTypes.get(name).peek();
				// Only an exact match with the integer type name counts as integer.
				isInteger = hcType.equals(HandelC.INTEGERL);
			}
			else if (directives.containsProcArguments(this.currentDefinition) &&
					directives.getProcArguments(this.currentDefinition).containsKey(name)){
				
				hcType = ((String) directives.getProcArguments(this.currentDefinition).get(name)).trim();
				isInteger = hcType.equals(HandelC.INTEGERL);
			}
			else {
				throw new CouldNotInferTypeException(name,this.currentDefinition);
			}
		}
		else {
			isInteger = (type instanceof CspIntType);
			hcType = HandelC.getInstance().getHandelCTypeName(type.toString());
		}
				
		super.translateCollectionElement(hcType,isInteger,node);
	}


	
	/**
	 * Procesos Clonados
	 */
	private PHelp createProcessClone(PHelp process) {
		PHelp newProcess = new ACspBaseReplicatedHelp();
		// The clone is built by printing the process, wrapping it as the body of a prefix in a
		// dummy definition and parsing that text again. The result is a new tree that shares no
		// nodes with the original.
		String processClone = "Help = p -> " + process.toString().trim();
		Lexer l = new Lexer(new PushbackReader(new StringReader(processClone), 1024)); 
		Parser p = new Parser(l);
		try {
			Start t = p.parse();
			// The adapter keeps the process after the prefix arrow. If the text has several
			// prefixes, the last one visited wins.
			newProcess = (new ExtendedDepthFirstAdapter() {
				
				PHelp proc; 
		        PReplicatedProcess choiceWithParenthesis;
		        public PHelp getProcess(Start s) {
		            s.apply(this);
		            return proc;
		        }
		        
		        public void caseACspPrefixProcess(ACspPrefixProcess node) {
		                 proc = node.getProcess();            
		        }
			}).getProcess(t);	
			
		} catch (Throwable e) {
			// On a parse failure the trace is printed and the empty help created above is
			// returned, not null.
			e.printStackTrace();
		}
		return newProcess;
	}
	
	/**
	 * Procesos Renaming
	 */
	public void caseACspRenamingProcess(ACspRenamingProcess node){
		//inicializo el almacen de substituciones
		currentSubstitutionList = new Hashtable<String, List<String>>();
		
		//extraigo los elementos a los que se renombraran los eventos
		node.getSubstitutionList().apply(this);
		
		// The flag is raised only after the substitutions have been collected, so the substitution
		// list itself is walked without renaming.
		isRenaming = true;
		
		//verifico los eventos y los renombro si corresponde
		node.getProcess().apply(this);
		
		//limpio la bandera de renombramiento
		isRenaming = false;
		
	}
	
	/**
	 * Método que guarda las sustituciones
	 * */
	public void caseACspSubstitution(ACspSubstitution node){
		//(oldEvent + newEvent)
		
		//Si aun no existe el almacen de sustituciones lo creo
		if (currentSubstitutionList == null){ 
			// The store is created here when a substitution is visited outside a renaming process.
			currentSubstitutionList = new Hashtable<String, List<String>>(10,10);
		}
		
		//extraigo los elementos de la substitución 
		PEvent oldE = node.getOldEvent();
		PEvent newE = node.getNewEvent();
		
		//generamos la lista de sustituciones
		List<String> newsE;
		// Every substitution for the same old event is kept, in order, duplicates included. One
		// event may be renamed to several.
		if (currentSubstitutionList.containsKey(oldE.toString().trim())){
			newsE = currentSubstitutionList.get(oldE.toString().trim()); 
		}else {
			
			newsE = new Vector<String>();
		}
		
		newsE.add(newE.toString().trim());
		currentSubstitutionList.put(oldE.toString().trim(), newsE);
	}
	
	/**
	 * Procesos Let
	 */
	public void caseACspLetExpr(ACspLetExpr node){
		// The body is translated before the let definitions are stored. The definitions are
		// appended in the order they are met.
		node.getExpression().apply(this);
		
		//Una vez creado el proceso guardo su definición para hacerlo estar disponible 
		//al momento de declararlo
		if (definitionInLet != null){
			definitionInLet.add(node.getDefinitionList());
		}
		else {
			definitionInLet = new Vector<PDefinitionList>();
			definitionInLet.add(node.getDefinitionList());
		}
		
		//Marco que tuve una definición en Let
		hasLetDefinition = true;
	}
}
