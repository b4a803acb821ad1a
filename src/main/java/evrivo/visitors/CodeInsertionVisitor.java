/*
 * Lifts the local definitions of each let inside a CSP process definition into top-level
 * definitions, and builds the CSP text that declares them. The visitor is applied to a parsed
 * tree. Each process definition paragraph sets the enclosing name and parameters. A let inside it
 * registers its local processes, constants and functions under names made of the enclosing name,
 * "_Local_" and the local name. It then renames calls to them in the let body and in the local
 * bodies, and appends each renamed definition to a shared text buffer, with directive lines for
 * local processes. getStartNode appends that buffer to the source file, reparses the result and
 * rebuilds the directives from the new tree, so it is meant to run after the visit.
 */
package evrivo.visitors;

import evrivo.exception.AbstractDefinitionException;
import evrivo.exception.RepeatedConstantException;
import evrivo.exception.UnsupportedConstructorException;
import evrivo.messages.HandelC;
import evrivo.messages.Messenger;
import evrivo.util.ListUtil;
import evrivo.util.ParserUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.lexer.LexerException;
import lmf.formula.csp.node.ACspAbstractCallExpr;
import lmf.formula.csp.node.ACspAbstractDefinition;
import lmf.formula.csp.node.ACspArgument;
import lmf.formula.csp.node.ACspArguments;
import lmf.formula.csp.node.ACspBaseArgumentList;
import lmf.formula.csp.node.ACspBaseChoiceProcess;
import lmf.formula.csp.node.ACspBaseDefinitionList;
import lmf.formula.csp.node.ACspBaseDotExpr;
import lmf.formula.csp.node.ACspBaseExpr;
import lmf.formula.csp.node.ACspBaseExpression;
import lmf.formula.csp.node.ACspBaseGuardedProcess;
import lmf.formula.csp.node.ACspBaseHidingProcess;
import lmf.formula.csp.node.ACspBaseInterleaveProcess;
import lmf.formula.csp.node.ACspBaseInterruptProcess;
import lmf.formula.csp.node.ACspBaseLengthExpr;
import lmf.formula.csp.node.ACspBaseLogicalExpr;
import lmf.formula.csp.node.ACspBaseMath1Expr;
import lmf.formula.csp.node.ACspBaseMathExpr;
import lmf.formula.csp.node.ACspBaseMinusExpr;
import lmf.formula.csp.node.ACspBaseNotExpr;
import lmf.formula.csp.node.ACspBaseParallelProcess;
import lmf.formula.csp.node.ACspBaseParamList;
import lmf.formula.csp.node.ACspBasePrefixProcess;
import lmf.formula.csp.node.ACspBaseProcess;
import lmf.formula.csp.node.ACspBaseRelationalExpr;
import lmf.formula.csp.node.ACspBaseRenamingProcess;
import lmf.formula.csp.node.ACspBaseReplicatedProcess;
import lmf.formula.csp.node.ACspBaseSequenceExpr;
import lmf.formula.csp.node.ACspBaseSequentialProcess;
import lmf.formula.csp.node.ACspBaseTimeoutProcess;
import lmf.formula.csp.node.ACspConstantCallExpr;
import lmf.formula.csp.node.ACspConstantDefinition;
import lmf.formula.csp.node.ACspDefinitionParagraph;
import lmf.formula.csp.node.ACspFunctionCallExpr;
import lmf.formula.csp.node.ACspFunctionDefinition;
import lmf.formula.csp.node.ACspLetExpr;
import lmf.formula.csp.node.ACspLinkedArgumentList;
import lmf.formula.csp.node.ACspLinkedDefinitionList;
import lmf.formula.csp.node.ACspLinkedParamList;
import lmf.formula.csp.node.ACspNameCallExpr;
import lmf.formula.csp.node.ACspParam;
import lmf.formula.csp.node.ACspParameters;
import lmf.formula.csp.node.ACspProcessCallExpr;
import lmf.formula.csp.node.ACspProcessDefinition;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PArgumentList;
import lmf.formula.csp.node.PDefinition;
import lmf.formula.csp.node.PDefinitionList;
import lmf.formula.csp.node.PExpression;
import lmf.formula.csp.node.PParamList;
import lmf.formula.csp.node.PParameters;
import lmf.formula.csp.node.TComma;
import lmf.formula.csp.node.TLPar;
import lmf.formula.csp.node.TName;
import lmf.formula.csp.node.TRPar;
import lmf.formula.csp.parser.ParserException;

/**
 * The current* tables are recreated at each let and are only read while isLetDefinition is true.
 * The other tables and cspCode accumulate over the whole visit.
 */
public class CodeInsertionVisitor extends ExtendedDepthFirstAdapter {

	// local processes, constants and functions
	private Hashtable<String, List<String>> localDefinitionNames;
    // lista constanti e funzioni locali
	private Hashtable<String, PExpression> localConstFuncDefinitions;
	// lista variabili di constanti e funzioni locali
	private Hashtable<String, List<String>> localConstFuncArguments;
	// Un id di definizione
	private String currentDefinition;
	// I parametri globali della definizione corrente
	private ACspParameters globalParameters;
	// true while visiting the contents of a let
	private boolean isLetDefinition;
	// defs locales actuales
	private Hashtable<String, PExpression> currentProcDefinitions;
	// parametros de las definiciones locales actuales
	private Hashtable<String, ACspParameters> currentArguments;
	//las constantes y funciones locales
	private Hashtable<String, PExpression> currentConstAndFunc ;
	
	/**
	 * Text of every lifted definition, in the order lets are met; each definition ends with " \n".
	 */
	private String cspCode;
	
	/**
	 * Source of the arg and channel directives that are copied onto lifted processes; getStartNode
	 * replaces it with one built from the reparsed tree.
	 */
	private DirectivesVisitor directives;
	
	private boolean isAfterRenaming;
	
	/**
	 * The current* tables stay null until the first let, which is why the call cases test
	 * isLetDefinition before touching them.
	 */
	public CodeInsertionVisitor(DirectivesVisitor directives) {
		this.directives = directives;
		this.localDefinitionNames = new Hashtable<String, List<String>>();
		this.localConstFuncArguments = new Hashtable<String, List<String>>();
		this.localConstFuncDefinitions = new Hashtable<String, PExpression>();
		this.currentDefinition = "";
		globalParameters = null;
		this.isLetDefinition = false;
		this.cspCode = "";
		this.isAfterRenaming = false;
	}

	/**
	 * Looks up the short local name as written in the let: ("Q", "P") is true once a let in P has
	 * defined Q. An enclosing name that never held a let gives false.
	 */
	public boolean isLocalDefinition(String name, String definitionName) {
		if (this.localDefinitionNames.containsKey(definitionName)) {
			List<String> locals = this.localDefinitionNames.get(definitionName);
			if (locals.contains(name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Abstract calls are rejected wherever the walk reaches them, which aborts the whole visit.
	 */
	@Override
	public void caseACspAbstractCallExpr(ACspAbstractCallExpr node) {
		throw new AbstractDefinitionException();
	}
	
	@Override
	public void caseACspProcessCallExpr(ACspProcessCallExpr node) {
		// Outside a let there is nothing local to rename, so calls are left as they are. Inside a
		// let the arguments are visited first, so local constants and functions in them are renamed.
		if (isLetDefinition) {
			if (node.getArguments() != null) {
				node.getArguments().apply(this);
			}
			String pname = node.getName().getText().trim();
			// Only names registered as local processes of the current let are renamed; a call to a
			// global process is left alone when no local one of that name exists.
			if ((this.currentProcDefinitions.containsKey(this.currentDefinition+"_Local_" + pname)) ) {
				node.setName(new TName(this.currentDefinition+"_Local_" + pname));
				if ( this.globalParameters != null) {
					PArgumentList argumentList = null;
					// Example: inside P(a, b), a call Q(x) to a local Q becomes P_Local_Q(a, b,
					// x), and a bare Q becomes P_Local_Q(a, b).
					if ( node.getArguments() != null ) {
						argumentList = createPArgumentList(this.globalParameters.getParamList(), ((ACspArguments)node.getArguments()).getArgumentList() );
					} else {
						argumentList = createPArgumentList(this.globalParameters.getParamList());
					}
					// The argument node is replaced by a new parenthesised one, even when the call
					// had no arguments before.
					node.setArguments(new ACspArguments(new TLPar(), argumentList, new TRPar()));
				}
			} 
		}
	}
	
	@Override
	public void caseACspConstantCallExpr(ACspConstantCallExpr node) {
		if (isLetDefinition) {
			String cname = node.getName().getText().trim();
			// A constant reference is renamed only when a local constant or function of that name
			// exists in the current let; otherwise it keeps its global meaning.
			if ( this.currentConstAndFunc.containsKey(this.currentDefinition+"_Local_" + cname)) {
				node.setName(new TName(this.currentDefinition+"_Local_"+cname));
			}
		} 
	}
	
	@Override
	public void caseACspFunctionCallExpr(ACspFunctionCallExpr node) {
		if (isLetDefinition) {
			// Arguments are visited before the name check so that local names used inside them are
			// renamed too.
			node.getArguments().apply(this);
			String fname = node.getName().getText().trim();
			if ( this.currentConstAndFunc.containsKey(this.currentDefinition+"_Local_" + fname)) {
				node.setName(new TName(this.currentDefinition+"_Local_"+fname));
			}
		} 
	}
	
	@Override
	public void caseACspDefinitionParagraph(ACspDefinitionParagraph node) {
		// Only process definitions are walked, so lets in constant, function or other paragraphs
		// are never lifted.
		PDefinition definition = node.getDefinition();
		// check definition paragraph
		if ( definition instanceof ACspProcessDefinition )
		{
			TName name = ((ACspProcessDefinition)definition).getName();
			// This becomes the prefix of every lifted name until the next process paragraph is
			// reached.
			this.currentDefinition = name.toString().trim();
			// A definition without parameters leaves this null, so its local processes get no
			// extra parameters.
			this.globalParameters = (ACspParameters) ((ACspProcessDefinition)definition).getParameters();
			PExpression expression = ((ACspProcessDefinition)definition).getExpression();
			expression.apply(this);	
		}
	}
	
	@Override
	public void caseACspLetExpr(ACspLetExpr node) {
		
		// A let reached while another is still being handled is refused, because the visitor keeps
		// only one set of current tables.
		if ( this.isLetDefinition ) {
			throw new UnsupportedConstructorException(Messenger.LET_WITHIN, this.currentDefinition);
		}
		
	    // Fresh tables for each let mean that names from an earlier let are not renamed here; the
	    // accumulated tables still keep them.
	    this.currentProcDefinitions = new Hashtable<String, PExpression>();
	    this.currentArguments = new Hashtable<String, ACspParameters>();
	    this.currentConstAndFunc = new Hashtable<String, PExpression>();
		
		// The flag must be set before the body is visited, since the call cases rename only while
		// it is true.
		isLetDefinition = true;
		PDefinitionList definitionList = node.getDefinitionList();
		// Every local name is registered before any renaming, so a reference finds a local
		// definition wherever that definition stands in the list.
		checkDefinitionList(definitionList);
		PExpression expr = node.getExpression();
		expr.apply(this);
		
		// Hashtable key order is unspecified, so lifted definitions are emitted in no particular
		// order.
		for (String constantName: this.currentConstAndFunc.keySet()) {
			PExpression localExpr = this.currentConstAndFunc.get(constantName);
			// The stored body is a clone made at registration, so this renaming changes the
			// emitted copy and not the let in the tree.
			localExpr.apply(this);
			
			// This copy is what getConstAndFuncExpr returns; it outlives the current tables.
			this.localConstFuncDefinitions.put(constantName,(PExpression) localExpr.clone());
			
			// A function's parameter names are recorded in declared order, so f(x, y) stores [x,
			// y]. A constant has no entry here.
			if (this.currentArguments.containsKey(constantName)) {
				List<String> args = new Vector<String>();
				PParamList params = this.currentArguments.get(constantName).getParamList();

				// Walks the linked parameters until the base element, which holds the last one.
				while (params != null) {
					if (params instanceof ACspBaseParamList) {
						args.add(((ACspBaseParamList)params).getParam().toString().trim());
						params = null;
					} else if (params instanceof ACspLinkedParamList) {
						args.add(((ACspLinkedParamList)params).getParam().toString().trim());
						params = ((ACspLinkedParamList)params).getNext();
					}
				}

				this.localConstFuncArguments.put(constantName, args);
			}
		  
			// The text is the prefixed name, then the printed parameter node when there is one,
			// then "= ", the body and " \n".
			this.cspCode += constantName;
			if (this.currentArguments.containsKey(constantName)) {
				this.cspCode += this.currentArguments.get(constantName).toString();
			}
			this.cspCode += "= " + localExpr.toString() + " \n";

		}

		// Local processes are appended after all constants and functions of the same let.
		for (String procName: this.currentProcDefinitions.keySet()) {

			PExpression localExpr = this.currentProcDefinitions.get(procName);
			// Visiting the body renames calls to other local processes and adds the enclosing
			// arguments to them.
			localExpr.apply(this);
			
			// Splits the key at the first "_Local_": P_Local_Q gives parent P and original name Q.
			String procParent = procName.substring(0, procName.indexOf("_Local_"));
			String originalProcName = procName.substring(procName.indexOf("_Local_") + "_Local_".length());

			// Arg directives of the enclosing process and of the original local name are both
			// copied, each scoped to the lifted name with "within".
			if (this.directives.containsProcArguments(procParent)) {
				Hashtable<String, String> args = this.directives.getProcArguments(procParent);
				for (String arg: args.keySet()) {
					this.cspCode += "--!! arg " + arg + " " + args.get(arg) + " within " + procName +" \n";
				}
			} 
			if (this.directives.containsProcArguments(originalProcName)) {
				Hashtable<String, String> args = this.directives.getProcArguments(originalProcName);
				for (String arg: args.keySet()) {
					this.cspCode += "--!! arg " + arg + " " + args.get(arg) + " within " + procName +" \n";
				}
			}
			// Channel directives are copied the same way; a value equal to HandelC.A_READ is
			// written as in, and any other value as out.
			if (this.directives.containsProcChannelInOut(procParent)) {
				Hashtable<String, String> chans = this.directives.getProcChannelInOut(procParent);
				for (String chan: chans.keySet()) {
					this.cspCode += "--!! channel " + chan + " ";
					this.cspCode += (HandelC.A_READ.equals(chans.get(chan)) ? "in" : "out") + " within " + procName +" \n";
				}
			} 
			if (this.directives.containsProcChannelInOut(originalProcName)) {
				Hashtable<String, String> chans = this.directives.getProcChannelInOut(originalProcName);
				for (String chan: chans.keySet()) {
					this.cspCode += "--!! channel " + chan + " ";
					this.cspCode += (HandelC.A_READ.equals(chans.get(chan)) ? "in" : "out") + " within " + procName +" \n";
				}
			}
			
			// The parameter list written here is the merged one from checkProcessInLet, with the
			// enclosing parameters first.
			this.cspCode += procName;
			if (this.currentArguments.containsKey(procName)) {
				this.cspCode += this.currentArguments.get(procName).toString();
			}
			this.cspCode += "= " + localExpr.toString() + " \n";
		}
		
		// Cleared so that calls after the let, and calls in later definitions, are left as they
		// are.
		isLetDefinition = false;		
	}
	

	/**
	 * Recursive walk: a base list holds the final definition, and a linked list holds one
	 * definition plus the rest.
	 */
	private void checkDefinitionList(PDefinitionList definitionList) {

		if (definitionList instanceof ACspBaseDefinitionList) {
		    
			checkDefinitionsInLet(((ACspBaseDefinitionList) definitionList).getDefinition());
		} 
		if (definitionList instanceof ACspLinkedDefinitionList) {
			checkDefinitionsInLet(((ACspLinkedDefinitionList) definitionList).getDefinition());
			checkDefinitionList(((ACspLinkedDefinitionList) definitionList).getNext());
		}
	}

	/**
	 * Only process, constant and function definitions may appear in a let; anything else aborts
	 * with a message naming the enclosing definition.
	 */
	private void checkDefinitionsInLet(PDefinition definition) {
		
		if (definition instanceof ACspProcessDefinition) {
			checkProcessInLet((ACspProcessDefinition) definition);
		} else if (definition instanceof ACspConstantDefinition) {
			checkConstantInLet((ACspConstantDefinition) definition);
		} else if (definition instanceof ACspFunctionDefinition) {
			checkFunctionInLet((ACspFunctionDefinition) definition);
		} else {
			throw new UnsupportedConstructorException(Messenger.LET_WITHIN_PROHIBITION, this.currentDefinition);
		}
		
	}
	
	/**
	 * Registers one local process: a clone of its body under the prefixed name, its merged
	 * parameter list, and its short name for isLocalDefinition.
	 */
	private void checkProcessInLet(ACspProcessDefinition def) {
		TName name = def.getName();
		ACspParameters localParameters = (ACspParameters) def.getParameters();
		PExpression expression = def.getExpression();
		
		List<ACspParameters> parameters = new Vector<ACspParameters>();
		if (this.globalParameters != null) {
			parameters.add(this.globalParameters);
		}
		if (localParameters != null) {
			parameters.add(localParameters);
		}
		
		String pname = name.toString().trim();
		pname = this.currentDefinition + "_Local_" + pname;
		// A second local process with the same name silently replaces the first, whereas repeated
		// constants and functions raise an error.
		this.currentProcDefinitions.put(pname, (PExpression) expression.clone());
		
		// creo parametros 
		if (localParameters != null && globalParameters != null) {

			PParamList paramList = localParameters.getParamList();
			PParamList globalParamList = globalParameters.getParamList();
			// The enclosing parameters are gathered last first, so that putting each in front
			// keeps their order: (a, b) and (y) give (a, b, y).
			List<ACspParam> globalParams = new Vector<ACspParam>();
			while (!(globalParamList instanceof ACspBaseParamList)) {
				globalParams.add(0, (ACspParam) ((ACspLinkedParamList) globalParamList).getParam().clone());
				globalParamList = ((ACspLinkedParamList) globalParamList).getNext(); 
			}
			if (globalParamList instanceof ACspBaseParamList) {
				globalParams.add(0, (ACspParam) ((ACspBaseParamList) globalParamList).getParam().clone());
			}
			for (ACspParam globalParam : globalParams) {
				paramList = new ACspLinkedParamList(globalParam, new TComma(), paramList);
			}

			// The merged list gets new parentheses and is stored as this lifted process's
			// parameters.
			this.currentArguments.put(pname, new ACspParameters(new TLPar(), paramList , new TRPar()));
		} else if (localParameters != null) {
			// When only one side has parameters, that side's node is stored as it is.
			this.currentArguments.put(pname, localParameters);
		} else if (globalParameters != null) {
			this.currentArguments.put(pname, this.globalParameters);
		}

		// Short names accumulate per enclosing definition across all of its lets.
		if (this.localDefinitionNames.containsKey(this.currentDefinition)) {
			List<String> defs = this.localDefinitionNames.get(this.currentDefinition);
			defs.add(name.toString().trim());
			this.localDefinitionNames.put(this.currentDefinition, defs);
		} else {
			List<String> defs = new Vector<String>();
			defs.add(name.toString().trim());
			this.localDefinitionNames.put(this.currentDefinition, defs);
		}
	}

	private void checkFunctionInLet(ACspFunctionDefinition def) {
		String name = def.getName().toString().trim();
		PExpression expression = def.getExpression();
		
		String fname = this.currentDefinition + "_Local_" + name;

	    // If there is a constant with that name just throw an error.
		if (this.currentConstAndFunc.containsKey(fname)) {
		  throw new RepeatedConstantException(name);
		} else {
		  PParameters params = def.getParameters();
		  // Function parameters are stored without the enclosing ones, so a lifted function takes
		  // only its own arguments.
		  if (params != null) this.currentArguments.put(fname, (ACspParameters) params);
		  // Functions and constants share this table, so a function may not reuse the name of an
		  // earlier constant or function.
		  this.currentConstAndFunc.put(fname, (PExpression)expression.clone());
		}

		if (this.localDefinitionNames.containsKey(this.currentDefinition)) {
			List<String> defs = this.localDefinitionNames.get(this.currentDefinition);
			defs.add(name);
			this.localDefinitionNames.put(this.currentDefinition, defs);
		} else {
			List<String> defs = new Vector<String>();
			defs.add(name);
			this.localDefinitionNames.put(this.currentDefinition, defs);
		}
	}

	private void checkConstantInLet(ACspConstantDefinition def) {
		String name = def.getName().toString().trim();
		PExpression expression = def.getExpression();
		
		String cname = this.currentDefinition + "_Local_" + name;

	    // si contiene la cte solo tiro un error.
		if (this.currentConstAndFunc.containsKey(cname)) {
		  // The error carries the prefixed name here, while a clashing function reports its short
		  // name.
		  throw new RepeatedConstantException(cname);
		} else {
		  // No parameter entry is stored for a constant, so containsArgs stays false for it.
		  this.currentConstAndFunc.put(cname, (PExpression)expression.clone());
		}

		if (this.localDefinitionNames.containsKey(this.currentDefinition)) {
			List<String> defs = this.localDefinitionNames.get(this.currentDefinition);
			defs.add(name);
			this.localDefinitionNames.put(this.currentDefinition, defs);
		} else {
			List<String> defs = new Vector<String>();
			defs.add(name);
			this.localDefinitionNames.put(this.currentDefinition, defs);
		}
	}
	
	
	/**
	 * Builds arguments in parameter order, each a bare name, so (a, b) yields a, b. Anything that
	 * is neither list form gives null.
	 */
	public PArgumentList createPArgumentList(PParamList paramList) {
		String param = "";
		if (paramList instanceof ACspBaseParamList ) {
			param = ((ACspBaseParamList)paramList).getParam().toString().trim();
			return new ACspBaseArgumentList(createArgument(param));
		} else if (paramList instanceof ACspLinkedParamList) {
			param = ((ACspLinkedParamList)paramList).getParam().toString().trim();
			return new ACspLinkedArgumentList(createArgument(param), new TComma(), createPArgumentList( ((ACspLinkedParamList)paramList).getNext()));
		}
		return null;
	}
	
	/**
	 * As above, but the last parameter links to a copy of the existing arguments: (a, b) with (x)
	 * gives a, b, x.
	 */
	public PArgumentList createPArgumentList(PParamList paramList, PArgumentList argList) {
		String param = "";
		if (paramList instanceof ACspBaseParamList ) {
			param = ((ACspBaseParamList)paramList).getParam().toString().trim();
			return new ACspLinkedArgumentList(createArgument(param), new TComma(), (PArgumentList)argList.clone());
		} else if (paramList instanceof ACspLinkedParamList) {
			param = ((ACspLinkedParamList)paramList).getParam().toString().trim();
			return new ACspLinkedArgumentList(createArgument(param), new TComma(), createPArgumentList( ((ACspLinkedParamList)paramList).getNext(), argList));
		}
		return null;
	}

	// wraps a plain name in the full chain of base nodes the grammar expects for an argument
	private ACspArgument createArgument(String expr) {
		// Every level above the name is a pass-through base node, so the argument prints as the
		// name alone.
		return new ACspArgument(
	  			  new ACspBaseExpression(
	  						new ACspBaseInterleaveProcess(
	  								new ACspBaseParallelProcess(
	  										new ACspBaseChoiceProcess(
	  												new ACspBaseTimeoutProcess(
	  														new ACspBaseInterruptProcess(
	  																new ACspBaseSequentialProcess(
	  																		new ACspBaseReplicatedProcess(
	  																				new ACspBasePrefixProcess(
	  																						new ACspBaseGuardedProcess(
	  																								new ACspBaseHidingProcess(
	  																										new ACspBaseRenamingProcess(
	  																												new ACspBaseProcess(
	  																														new ACspBaseExpr(
	  																																new ACspBaseLogicalExpr(
	  																																		new ACspBaseRelationalExpr(
	  																																				new ACspBaseMathExpr(
	  																																						new ACspBaseMath1Expr(
	  																																								new ACspBaseSequenceExpr(	
	  																																										new ACspBaseNotExpr(	
	  																																												new ACspBaseMinusExpr(	
	  																																														new ACspBaseLengthExpr(	
	  																																																new ACspBaseDotExpr(	
	  																																																		new ACspNameCallExpr(	
	  																																																				new TName(expr)
	  																																																		)
	  																																																)
	  																																														)
	  																																												)
	  																																										)
																																								)
																																						)
																																				)
																																		)
																																)
																														)
																												)
																										)
																								)
																						)
																				)
																		)
																)
														)
												)
										)
								)
						)
				)
			  );
		
	}
	
	/**
	 * Prefixed names of every constant and function lifted so far, from all lets.
	 */
	public List<String> getConstAndFuncNames() {
		return ListUtil.createList(this.localConstFuncDefinitions.keySet());
	}
	
	/**
	 * The key must be the prefixed name; a name that was never lifted gives null.
	 */
	public PExpression getConstAndFuncExpr(String definitionName) {
		PExpression expression = null;
		if (this.localConstFuncDefinitions.containsKey(definitionName)) {
			expression = this.localConstFuncDefinitions.get(definitionName);
		}
		return expression;
	}

	public String getCspCode() {
		return this.cspCode;
	}
	
	/**
	 * Parameter names in declared order; constants and unknown names give null.
	 */
	public List<String> getConstAndFuncArgs(String defName) {
		List args = null;
		if (this.localConstFuncArguments.containsKey(defName)) {
			args = this.localConstFuncArguments.get(defName);
		}
		return args;
	}
	
	/**
	 * True only for lifted functions declared with parameters.
	 */
	public boolean containsArgs(String def) {
		return this.localConstFuncArguments.containsKey(def);
	}
	
	
	/**
	 * Reads the source and appends the lifted definitions. It writes the result to a temporary
	 * file named as the source path plus HandelC.TEMPORARY_FILE, then parses that file.
	 */
	public Node getStartNode(File file, DirectivesVisitor directives) throws IOException, ParserException, LexerException {
		
		// genero el archivo temporal de csp nuevo
		String tempFileName = file.toString() + HandelC.TEMPORARY_FILE;
		
		// leo "file" y lo copio a un temporal
		FileReader input = new FileReader(file.toString());
		BufferedReader br = new BufferedReader(input);
		
		String original = "";
		String line;
		
		try {
			// readLine drops line terminators, so each line is joined again with "\n".
			while ((line = br.readLine()) != null) {
				original += line + "\n";
			}
		} finally {
			br.close();
		}
		
		// The lifted definitions follow all the original text, so they parse as new top-level
		// paragraphs.
		String contents = original + getCspCode();
		File fileTemp = new File(tempFileName);
		// The temporary file is removed when the JVM exits.
		fileTemp.deleteOnExit();
		FileWriter fw = new FileWriter(fileTemp);
		try {
			fw.write(contents);
		} finally {
			fw.close();
		}
		
	    final Node start = ParserUtil.parser(fileTemp);
		
	    // Abstract definitions anywhere in the combined tree abort here, before any directives are
	    // gathered.
	    start.apply(new ExtendedDepthFirstAdapter() {
			
			@Override
			public void caseACspAbstractDefinition(ACspAbstractDefinition node) {
				throw new AbstractDefinitionException();
			}
		});
	    
		// A fresh DirectivesVisitor collects directives from the combined tree. It replaces the
		// constructor's visitor and is what getNewDirectives returns.
		this.directives = new DirectivesVisitor();
		start.apply(this.directives);
		
		return start;
	}
	
	/**
	 * Before getStartNode has run, this is still the visitor passed to the constructor.
	 */
	public DirectivesVisitor getNewDirectives() {
		return this.directives;
	}
}
