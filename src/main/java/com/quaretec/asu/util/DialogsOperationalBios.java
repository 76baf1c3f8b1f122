/*
 * Defines the metadata schema of the dialog operational Bios for one application, including
 * conversation state, stack frames, chain data and conversation logs. The one-argument constructor
 * fetches the application's Metadata, and init then builds every Bio through createBio, which
 * gives it a record set and a string primary key named after the table. Child Bios get foreign key
 * fields through addForeignKey, and init then links parents to children through
 * createRelationshipType. That link relies on the foreign key field set the child already carries.
 * The no-argument constructor leaves _metadata unset, so init can only work once it has been
 * assigned.
 */
package com.quaretec.asu.util;

import com.quaretec.asu.exception.EpiDialogException;
import com.quaretec.asu.server.IDialogConstants;
import com.quaretec.shr.metadata.Bio;
import com.quaretec.shr.metadata.Metadata;

/**
 * Creates the operational Bios that hold dialog conversation state and logs.
 */
public class DialogsOperationalBios
		implements IDialogConstants {
	
	/**
	 * Primary and foreign keys share the STRING type, so a child's foreign key field has the same
	 * type as the parent key it refers to.
	 */
	private static final String TYPE_PRIMARY_KEY = "STRING";
	private static final String TYPE_FOREIGN_KEY = "STRING";
	private static final String TYPE_DATE        = "DATE";
	private static final String TYPE_BOOLEAN_FLAG = "INT";
	
	/**
	 * The suffix joins primary key and foreign key names, e.g. table "asuop_conv_chain" gets key
	 * field "asuop_conv_chain_key", and every child referring to it gets a field of that exact
	 * name.
	 */
	private static final String TABLE_KEY = "_key";
	
	/**
	 * Passed to setIsAutomaticPrimaryKey, so the record sets are told not to generate key values
	 * themselves.
	 */
	private static final boolean AUTO_GENERATE_PRIMARY_KEY = false;
	
	String appName;
	Metadata _metadata;
	
	/**
	 * Adds to the child Bio a STRING field named "<parent>_key" and a FOREIGN_KEY field set over
	 * it named "<PARENT>_FK". For parent "asuop_user_conv" that gives field "asuop_user_conv_key"
	 * and field set "ASUOP_USER_CONV_FK", the name createRelationshipType later looks up.
	 */
	private void addForeignKey(Bio bio, String foreignTableName) throws Exception {
		String foreignTableKeyName = new StringBuffer()
				.append(foreignTableName)
				.append(TABLE_KEY)
				.toString();
		String foreignTableFK = new StringBuffer()
				.append(foreignTableName.toUpperCase())
				.append("_FK")
				.toString();
		bio.createFieldMappedAttributeType(
				bio.getName(),
				foreignTableKeyName,
				TYPE_FOREIGN_KEY);
		bio.createFieldSet(
				foreignTableFK,
				"FOREIGN_KEY",
				foreignTableKeyName);

	}
	
	/**
	 * Registers a relationship from oneBio to manyBio and mapped links between them. For convBio
	 * and convChainBio the relationship name is "asuop_user_conv_asuop_conv_chains_rel", the PK
	 * name is "ASUOP_USER_CONV_PK" and the FK name is "ASUOP_USER_CONV_FK". The FK name matches
	 * what addForeignKey created on the child, so the child must have been given that foreign key
	 * before this call.
	 */
	private void createRelationshipType(Bio oneBio, Bio manyBio, String oneLinkName, String manyLinksName, boolean oneToMany, boolean buildLinkBothWays)
	throws Exception {
		String relationshipName = new StringBuffer()
				.append(oneBio.getName())
				.append("_")
				.append(manyBio.getName())
				.append("s_rel")
				.toString();
		String oneNamePK = new StringBuffer()
				.append(oneBio.getName().toUpperCase())
				.append("_PK")
				.toString();
		// Built by the same upper-case plus "_FK" rule as addForeignKey, which ties the
		// relationship to the child's foreign key field set.
		String oneNameFK = new StringBuffer()
				.append(oneBio.getName().toUpperCase())
				.append("_FK")
				.toString();

		if (oneToMany) {
			oneBio.createRelationshipType(relationshipName,
					oneNamePK,
					manyBio,
					oneNameFK,
					Bio.RELATIONSHIP_ONE_TO_MANY);
			// The one-to-many link name gets an "s" appended, e.g. "asuop_conv_chain" becomes link
			// "asuop_conv_chains" on the parent.
			oneBio.createRelMappedBio(
					manyBio,
					new StringBuffer().append(manyLinksName).append("s").toString(),
					Bio.RELATIONSHIP_ONE_TO_MANY
					);
			// The reverse one-to-one link from child to parent is only built on request; every
			// call in init passes false here.
			if (buildLinkBothWays) {
				manyBio.createRelMappedBio(
						oneBio,
						oneLinkName,
						Bio.RELATIONSHIP_ONE_TO_ONE
						);
			}
		} else {
			// One-to-one case: the same names are used, but the link keeps manyLinksName without
			// the plural "s".
			oneBio.createRelationshipType(relationshipName,
					oneNamePK,
					manyBio,
					oneNameFK,
					Bio.RELATIONSHIP_ONE_TO_ONE);
			oneBio.createRelMappedBio(
					manyBio,
					manyLinksName,
					Bio.RELATIONSHIP_ONE_TO_ONE
					);
			
		}
	}
	
	/**
	 * Binds this builder to the Metadata of the named application; init creates all Bios inside
	 * it.
	 */
	public DialogsOperationalBios(String applName) throws Exception {
		appName = applName;
		_metadata = Metadata.getInstance(appName);
	}
	
	public DialogsOperationalBios(){
	}
	
	/**
	 * Creates all dialog Bios and then their relationships, turning any failure into an
	 * EpiDialogException.
	 */
	public void init() throws EpiDialogException {
		try{
			// Every Bio is created, with its foreign key fields, before any relationship is made,
			// because createRelationshipType needs both Bio objects and the child's "_FK" field
			// set.
			Bio convBio = createConversationBio();
			Bio convChainBio = createConversationChainBio();
			Bio convFrameBio = createConversationStackFrameBio();
			Bio convUndoLogBio = createConversationUndoLogBio();
			Bio convFrameCPBio = createConversationFrameChainParamBio();
			Bio convFrameRVBio = createConversationFrameChainRetvalBio();
			Bio convFrameNVBio = createConversationFrameNodeVarBio();
			Bio convFrameSVBio = createConversationFrameSessVarBio();
			Bio convFrameStepBio = createConversationFrameStepBio();
			Bio convStepBio = createConversationChainStepBio();
			// The returned Bio is not kept because no relationship below links it; its foreign key
			// to the stack frame still exists as a field set.
			createConversationRelatedBioRefBio();
			Bio convRVBio = createConversationChainRetvalBio();
			Bio convNVBio = createConversationChainNodeVarBio();
			Bio convNABio = createConversationChainNodeAnsBio();
			Bio convSVBio = createConversationChainSessVarBio();
			
			Bio convLogBio = createConversationLogBio();
			Bio convNodeLogBio = createConversationNodeLogBio();
			Bio convQuestionLogBio = createConversationQuestionLogBio();
			
			// Each call links a parent Bio to a child whose create method called addForeignKey
			// with the parent's table name.
			createRelationshipType(convBio, convChainBio,
					"asuop_user_conv",
					"asuop_conv_chain",
					true,
					false);
			createRelationshipType(convBio, convFrameBio,
					"asuop_user_conv",
					"asuop_conv_stack_frame",
					true,
					false);
			createRelationshipType(convBio, convUndoLogBio,
					"asuop_user_conv",
					"asuop_chain_undo_log",
					true,
					false);
			createRelationshipType(convFrameBio, convFrameCPBio,
					"asuop_conv_stack_frame",
					"asuop_frame_chain_param",
					true,
					false);
			createRelationshipType(convFrameBio, convFrameRVBio,
					"asuop_conv_stack_frame",
					"asuop_frame_chain_retval",
					true,
					false);
			createRelationshipType(convFrameBio, convFrameNVBio,
					"asuop_conv_stack_frame",
					"asuop_frame_node_var",
					true,
					false);
			createRelationshipType(convFrameBio, convFrameSVBio,
					"asuop_conv_stack_frame",
					"asuop_frame_sess_var",
					true,
					false);
			createRelationshipType(convFrameBio, convFrameStepBio,
					"asuop_conv_stack_frame",
					"asuop_frame_step",
					true,
					false);
			createRelationshipType(convChainBio, convRVBio,
					"asuop_conv_chain",
					"asuop_chain_ret_val",
					true,
					false);
			createRelationshipType(convChainBio, convNVBio,
					"asuop_conv_chain",
					"asuop_chain_node_var",
					true,
					false);
			createRelationshipType(convChainBio, convNABio,
					"asuop_conv_chain",
					"asuop_chain_node_ans",
					true,
					false);
			createRelationshipType(convChainBio, convSVBio,
					"asuop_conv_chain",
					"asuop_chain_sess_var",
					true,
					false);
			createRelationshipType(convChainBio, convStepBio,
					"asuop_conv_chain",
					"asuop_chain_step",
					true,
					false);
			// The log Bios form their own chain: conversation log to node log to question log.
			createRelationshipType(convLogBio, convNodeLogBio,
					"asuop_log_conv",
					"asuop_log_node",
					true,
					false);
			createRelationshipType(convNodeLogBio, convQuestionLogBio,
					"asuop_log_node",
					"asuop_log_question",
					true,
					false);
			// The undo log carries foreign keys to both the conversation and the stack frame. It
			// is therefore a one-to-many child of the conversation above and a one-to-one child of
			// the stack frame here.
			createRelationshipType(convFrameBio, convUndoLogBio,
					"asuop_conv_stack_frame",
					"asuop_chain_undo_log",
					false,
					false);
		} catch (Exception e) {
			// The cause is kept in the wrapper, so the failing metadata call is still visible to
			// callers.
			throw new EpiDialogException("EXP_DIALOGS_OPERATIONAL_BIOS_INIT_FAILED",
					"Creation of the Dialog operational Bios failed", e);
		}
	}
	
	/**
	 * Creates a Bio named tableName with a record set of the same name and a STRING primary key
	 * field "<tableName>_key". For "asuop_frame_step" the key is "asuop_frame_step_key".
	 */
	private Bio createBio(String tableName)
	throws Exception {
		String primaryKeyName = new StringBuffer()
				.append(tableName)
				.append(TABLE_KEY)
				.toString();
		
		Bio bio = _metadata.createBio(tableName);
		
		bio.createRecordSetType(tableName, true);
		// The record set must be created first, since it is looked up here by the table name.
		bio.getRecordSetType(tableName).setIsAutomaticPrimaryKey(AUTO_GENERATE_PRIMARY_KEY);
		bio.createFieldMappedAttributeType(
				tableName,
				primaryKeyName,
				TYPE_PRIMARY_KEY
				);
		// Marks the key field created just above as the primary key column, so it must be created
		// before this call.
		bio.createPrimaryKeyColumn(primaryKeyName);
		
		return bio;
	}
	
	private Bio createConversationBio()
	throws Exception {
		// Root of the conversation state: it has no foreign key of its own, and the chain, stack
		// frame and undo log Bios refer to it.
		Bio bio = createBio("asuop_user_conv");
		// add fields to bio
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"customer_id",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"agent_id",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"park_time",
				"DATE");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"start_time",
				"DATE");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"completed_time",
				"DATE");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"current_node_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"response_id",
				"INT");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"node_entry_time",
				"DATE");
		// Flags such as is_complete and is_parked are stored as INT, the same type as
		// TYPE_BOOLEAN_FLAG.
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"is_complete",
				"INT");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"logging_level",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"is_parked",
				"INT");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"locale",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"user_id",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"conv_log_key",
				"STRING");
				
		
		return bio;
	}
	
	private Bio createConversationChainBio()
	throws Exception {
		Bio bio = createBio("asuop_conv_chain");
		// add fields to bio
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"chain_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"deployment_domain",
				"STRING");
		// Gives the chain the ASUOP_USER_CONV_FK field set that the conversation-to-chain
		// relationship in init relies on.
		addForeignKey(bio, "asuop_user_conv");
		
		return bio;
	}
	
	private Bio createConversationStackFrameBio()
	throws Exception {
		Bio bio = createBio("asuop_conv_stack_frame");
		// add fields to bio
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"stack_order",
				"INT");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"chain_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"deployment_domain",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"return_node_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"cur_nav_step_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"related_bio_ref",
				"STRING");
		// Links frames to their conversation; the frame is in turn the parent of the parameter,
		// return value, variable, step and undo log Bios.
		addForeignKey(bio, "asuop_user_conv");
		
		return bio;
	}
	
	// Related Bio references held by a stack frame
	private  Bio createConversationRelatedBioRefBio() throws Exception {
		// Holds a name and a reference string for a related Bio, tied to one stack frame by its
		// foreign key.
		Bio bio = createBio("asuop_related_bioref");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"related_bio_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"related_bio_ref",
				"STRING");
		addForeignKey(bio, "asuop_conv_stack_frame");
		return bio;
	}
	
	private  Bio createConversationUndoLogBio()
	throws Exception {
		Bio bio = createBio("asuop_chain_undo_log");
		// add fields to bio
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"log_type",
				"INT");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"node_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"undo_log_order",
				"INT");
		// Two foreign keys are added, one per parent, so both relationships in init that target
		// the undo log find their "_FK" field set.
		addForeignKey(bio, "asuop_conv_stack_frame");
		addForeignKey(bio, "asuop_user_conv");
		
		return bio;
	}
	
	private  Bio createConversationFrameStepBio()
	throws Exception {
		Bio bio = createBio("asuop_frame_step");
		// add fields to bio
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"step_name",
				"STRING");
		// Frame steps belong to a stack frame, while chain steps below belong to a chain; the
		// field layout is otherwise the same.
		addForeignKey(bio, "asuop_conv_stack_frame");
		
		return bio;
	}
	
	private  Bio createConversationChainStepBio()
	throws Exception {
		Bio bio = createBio("asuop_chain_step");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"step_name",
				"STRING");
		addForeignKey(bio, "asuop_conv_chain");
		
		return bio;
	}
	
	private  Bio createConversationFrameSessVarBio()
	throws Exception {
		Bio bio = createBio("asuop_frame_sess_var");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"sess_var_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"var_value",
				"STRING");
		addForeignKey(bio, "asuop_conv_stack_frame");
		
		return bio;
	}
	
	
	private  Bio createConversationFrameNodeVarBio()
	throws Exception {
		Bio bio = createBio("asuop_frame_node_var");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"node_var_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"var_value",
				"STRING");
		addForeignKey(bio, "asuop_conv_stack_frame");
		
		return bio;
	}
	
	
	private  Bio createConversationFrameChainParamBio()
	throws Exception {
		Bio bio = createBio("asuop_frame_chain_param");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"chain_param_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"var_value",
				"STRING");
		addForeignKey(bio, "asuop_conv_stack_frame");
		
		return bio;
	}
	
	
	private  Bio createConversationFrameChainRetvalBio()
	throws Exception {
		Bio bio = createBio("asuop_frame_chain_retval");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"ret_val_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"var_value",
				"STRING");
		addForeignKey(bio, "asuop_conv_stack_frame");
		
		return bio;
	}
	
	private  Bio createConversationChainRetvalBio()
	throws Exception {
		Bio bio = createBio("asuop_chain_ret_val");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"ret_val_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"var_value",
				"STRING");
		// Chain return values mirror the frame return values but point to the chain instead of a
		// stack frame.
		addForeignKey(bio, "asuop_conv_chain");
		
		return bio;
	}
	
	
	private  Bio createConversationChainSessVarBio()
	throws Exception {
		Bio bio = createBio("asuop_chain_sess_var");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"sess_var_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"var_value",
				"STRING");
		addForeignKey(bio, "asuop_conv_chain");
		
		return bio;
	}
	
	
	private  Bio createConversationChainNodeAnsBio()
	throws Exception {
		Bio bio = createBio("asuop_chain_node_ans");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"node_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"question_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"ans_value",
				"STRING");
		// Answers are keyed by node_name and question_name within one chain.
		addForeignKey(bio, "asuop_conv_chain");
		
		return bio;
	}
	
	
	private  Bio createConversationChainNodeVarBio()
	throws Exception {
		Bio bio = createBio("asuop_chain_node_var");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"node_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"node_var_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"var_value",
				"STRING");
		addForeignKey(bio, "asuop_conv_chain");
		
		return bio;
	}
	
	
	private  Bio createConversationLogBio()
		throws Exception {
		Bio bio = createBio("asuop_log_conv");
		// add fields to bio
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"chain_name",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"deployment_domain",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"customer_id",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"agent_id",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"entry_time",
				"DATE");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"exit_time",
				"DATE");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"locale",
				"STRING");
		bio.createFieldMappedAttributeType(
				bio.getName(),
				"unparked_session",
				"INT");
		// The conversation log holds a foreign key to the conversation, but init creates no
		// relationship between these two Bios.
		addForeignKey(bio, "asuop_user_conv");
		
		return bio;
	}

		private  Bio createConversationNodeLogBio()
			throws Exception {
			Bio bio = createBio("asuop_log_node");
			bio.createFieldMappedAttributeType(
					bio.getName(),
					"node_name",
					"STRING");
			bio.createFieldMappedAttributeType(
					bio.getName(),
					"chain_name",
					"STRING");
			bio.createFieldMappedAttributeType(
					bio.getName(),
					"entry_time",
					"DATE");
			bio.createFieldMappedAttributeType(
					bio.getName(),
					"exit_time",
					"DATE");
			// Parent foreign key for the conversation-log-to-node-log relationship in init.
			addForeignKey(bio, "asuop_log_conv");
			return bio;
		}
	
		private  Bio createConversationQuestionLogBio()
			throws Exception {
			Bio bio = createBio("asuop_log_question");
			bio.createFieldMappedAttributeType(
					bio.getName(),
					"question_name",
					"STRING");
			bio.createFieldMappedAttributeType(
					bio.getName(),
					"answer",
					"STRING");
			bio.createFieldMappedAttributeType(
					bio.getName(),
					"conv_question",
					"STRING");
			bio.createFieldMappedAttributeType(
					bio.getName(),
					"conv_answer",
					"STRING");
			// Parent foreign key for the node-log-to-question-log relationship in init, the last
			// level of the log chain.
			addForeignKey(bio, "asuop_log_node");
			return bio;
		}
	
}
