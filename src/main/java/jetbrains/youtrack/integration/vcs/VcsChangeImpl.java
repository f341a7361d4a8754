/*
 * Creates and maintains VCS change entities that tie an issue to the processors that reported the
 * change. The static constructor() looks up the instance that run() registered for "VcsChange" and
 * calls _constructor. That method copies a CommonChangeDTO onto a new entity, counts the creation,
 * and for a resolved user counts it under that user as a temporary principal. Before each flush,
 * the trigger keeps the primary "processor" link pointing at a live member of "processors", or
 * deletes the change. Command execution and DTO conversion are handed to the change's primary
 * processor.
 */
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.Collection;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;

public class VcsChangeImpl extends BasePersistentClassImpl
{
	public void run()
	{
		DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
	}

	/**
	 * Constants
	 */
	public static final String REVISION = "${revision}";
	public static final byte DEFAULT = 0;
	public static final byte MANUALLY_ATTACHED = 1;
	public static final byte DETACHED = 2;
	public static final byte LEGACY = 3;

	/**
	 * The primary "processor" is the first element of change.processors, and every element is also
	 * added to the to-many "processors" link. If the list is empty, the change ends up with no
	 * processors and the flush trigger removes it.
	 */
	protected Entity _constructor(final CommonChangeDTO change, final String _entityType_)
	{
		final Entity entity = super._constructor(_entityType_);
		DirectedAssociationSemantics.setToOne(entity, "issue", change.issue);
		DirectedAssociationSemantics.setToOne(entity, "processor", QueryOperations.getFirst(change.processors));
		Sequence.fromIterable(change.processors).visitAll(new IVisitor<Entity>()
		{
			public void visit(Entity item)
			{
				DirectedAssociationSemantics.createToMany(entity, "processors", item);
			}
		});
		PrimitiveAssociationSemantics.set(entity, "userName", change.userName, String.class);
		PrimitiveAssociationSemantics.set(entity, "date", change.date);
		PrimitiveAssociationSemantics.setBlob(entity, "comment", change.comment);
		PrimitiveAssociationSemantics.set(entity, "version", change.version, String.class);
		PrimitiveAssociationSemantics.set(entity, "branch", change.branch, String.class);
		PrimitiveAssociationSemantics.set(entity, "files", change.files, Integer.class);
		DirectedAssociationSemantics.setToOne(entity, "user", change.user);
		DirectedAssociationSemantics.setToOne(entity, "noUserReason", change.noUserReason);
		DirectedAssociationSemantics.setToOne(entity, "noHubUserReason", change.noHubUserReason);
		PrimitiveAssociationSemantics.set(entity, "state", change.state, Byte.class);
		((StatisticsService) ServiceLocator.getBean("statService")).incForInstance(new StatisticsFeatureDescription("vcs", entity.getType() + ".changeCreated"));
		// The creation counter is kept per instance and named from the entity type, for example
		// "VcsChange.changeCreated". The per-user counter below is recorded only when a user was
		// resolved.
		if (!(EntityOperations.equals(change.user, null)))
		{
			// The finally block unsets the temporary principal even if incForUser throws, so the
			// committer does not stay as the server principal after this call.
			try
			{
				((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(change.user);
				((StatisticsService) ServiceLocator.getBean("statService")).incForUser(new StatisticsFeatureDescription("vcs", entity.getType() + ".userResolved"));
			}
			finally
			{
				((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
			}
		}
		return entity;
	}

	/**
	 * Only the "user" link gets a custom message, which lists the linked changes through
	 * VcsConstraintErrorMessageUtil and passes on the hasMore flag. Any other link name gets a
	 * plain violation.
	 */
	public IncomingLinkViolation createIncomingLinkViolation(final String name)
	{
		if ("user".equals(name))
		{
			return new IncomingLinkViolation(name)
			{
				public Collection<String> getDescription()
				{
					return createPerTypeErrorMessage(new MessageBuilder() {
						public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
							return VcsConstraintErrorMessageUtil.createReportAboutVcsChanges(linkedEntities, hasMore);
						}
					});
				}
			};
		}
		return new IncomingLinkViolation(name);
	}

	/**
	 * Runs before the change is flushed and keeps the rule that the primary processor is set, not
	 * removed, and one of "processors".
	 */
	@Override
	public void executeBeforeFlushTrigger(final Entity entity)
	{
		super.executeBeforeFlushTrigger(entity);
		if (AssociationSemantics.getToManySize(entity, "processors") == 0)
		{
			EntityOperations.remove(entity);
		}
		else if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "processor"), null) || EntityOperations.isRemoved(AssociationSemantics.getToOne(entity, "processor")))
		{
			// Falls back to the first processor that is not removed. For example, with processors
			// [A removed, B live] and primary A, the primary becomes B; if every processor is
			// removed, the change itself is removed.
			Entity p = QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "processors")).where(new IWhereFilter<Entity>()
			{
				public boolean accept(Entity it)
				{
					return !(EntityOperations.isRemoved(it));
				}
			}));
			if (!(EntityOperations.equals(p, null)))
			{
				DirectedAssociationSemantics.setToOne(entity, "processor", p);
			}
			else
			{
				EntityOperations.remove(entity);
			}
		}
	}

	/**
	 * Resolves the primary processor's persistent class and its service, then passes the arguments
	 * in the order (change, user).
	 */
	public void executeCommands(Entity user, Entity entity)
	{
		((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "processor"), "ChangesProcessor")).getService(AssociationSemantics.getToOne(entity, "processor")).executeCommands(entity, user);
	}

	/**
	 * The DTO is built by the primary processor's class, so the output format depends on which
	 * processor is stored in "processor".
	 */
	public CommonChangeDTO toDto(final Entity entity)
	{
		return ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "processor"), "ChangesProcessor")).toDto(entity, AssociationSemantics.getToOne(entity, "processor"));
	}

	/**
	 * Depends on run() having registered the instance under "VcsChange" before this is called.
	 */
	public static Entity constructor(CommonChangeDTO change)
	{
		return ((VcsChangeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(change, __ENTITY_TYPE__);
	}

	private static String __ENTITY_TYPE__ = "VcsChange";
}
