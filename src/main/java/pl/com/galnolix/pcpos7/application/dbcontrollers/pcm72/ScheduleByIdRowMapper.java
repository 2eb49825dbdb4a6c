/*
 * Reads a schedule fetched by id with the same grouping and columns as ScheduleRowMapper, adding
 * nothing of its own.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.IdentifierFactory;

// One price schedule read by its id: the same record as ScheduleRowMapper gives.
class ScheduleByIdRowMapper extends ScheduleRowMapper {

    ScheduleByIdRowMapper(IdentifierFactory converter) {
        super(converter);
    }
}
